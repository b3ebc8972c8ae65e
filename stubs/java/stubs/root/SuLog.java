// Reads what the device's root shell stand-in (stubs/bin/su) recorded: each command the app gave
// `su -c`, one line each, in $SU_LOG (default target/su.log under the working directory, which is
// the project directory for tests and the start runner). Only for tests.
package stubs.root;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** A place in the su log: {@link #mark()} before acting, then {@link #await} the command expected after it. */
public final class SuLog {
    private final File file;
    private final long start;

    private SuLog(File file) {
        this.file = file;
        this.start = file.length();
    }

    /** The log's current end; commands recorded later are read from here. */
    public static SuLog mark() {
        String path = System.getenv("SU_LOG");
        return new SuLog(new File(path != null && !path.isEmpty() ? path : "target/su.log"));
    }

    /** The commands recorded since the mark, in order. */
    public List<String> commands() throws IOException {
        List<String> lines = new ArrayList<>();
        if (!file.exists()) return lines;
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            in.seek(Math.min(start, in.length()));
            byte[] rest = new byte[(int) (in.length() - in.getFilePointer())];
            in.readFully(rest);
            for (String line : new String(rest, StandardCharsets.UTF_8).split("\n")) {
                if (!line.isEmpty()) lines.add(line);
            }
        }
        return lines;
    }

    /** Waits up to 10 s for a command containing {@code text} after the mark, and returns it. */
    public String await(String text) throws Exception {
        long end = System.currentTimeMillis() + 10_000;
        do {
            for (String command : commands()) {
                if (command.contains(text)) return command;
            }
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
        throw new AssertionError("su was not given '" + text + "'; it got " + commands());
    }
}
