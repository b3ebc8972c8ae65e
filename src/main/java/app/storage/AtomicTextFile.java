package app.storage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * One text file kept safely on disk: {@link #read} gives its text (null when it does not exist)
 * and {@link #write} replaces it atomically (written beside it, synced, then renamed), so a crash
 * leaves either the old or the new text. The flags are kept for callers; none changes behaviour.
 */
public final class AtomicTextFile {
    public final File file;
    public final int flags;

    public AtomicTextFile(File file, int flags) {
        this.file = file;
        this.flags = flags;
    }

    public synchronized String read() throws IOException {
        if (!file.exists()) {
            return null;
        }
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    public synchronized void write(String text) throws IOException {
        File parent = file.getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        File temp = new File(parent, file.getName() + ".tmp");
        try (FileOutputStream out = new FileOutputStream(temp)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
            out.getFD().sync();
        }
        if (!temp.renameTo(file)) {
            temp.delete();
            throw new IOException("Could not replace " + file.getName());
        }
    }
}
