// Stand-in for a device: the side button as the kernel reports it. The app reads it by running
// `su -c "getevent -ql"`; the su stand-in (stubs/bin/su) answers that command by following a file of
// key lines, which this class appends to (the file is
// target/getevent-PID.keys for this JVM's PID, so parallel runs do not share presses, or $GETEVENT_FILE).
// Only for tests and the start runner.
package stubs.button;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public final class SideButton {
    private SideButton() {
    }

    /** The file the su stand-in follows for getevent. */
    public static File keyFile() {
        String path = System.getenv("GETEVENT_FILE");
        return new File(path != null ? path : "target/getevent-" + ProcessHandle.current().pid() + ".keys");
    }

    /** Forgets earlier presses, so a reader started afterwards sees only new ones. */
    public static void reset() throws IOException {
        File file = keyFile();
        file.getAbsoluteFile().getParentFile().mkdirs();
        new FileWriter(file, false).close();
    }

    /** Presses (true) or releases (false) the side button: one getevent key line. */
    public static void press(boolean down) throws IOException {
        File file = keyFile();
        file.getAbsoluteFile().getParentFile().mkdirs();
        try (FileWriter out = new FileWriter(file, true)) {
            out.write(String.format("/dev/input/event0: EV_KEY       KEY_F12              %s\n", down ? "DOWN" : "UP"));
        }
    }
}
