package app.chat;

import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The app's own log: each line goes to logcat and, once {@link #dir} is set, to {@code app.log}
 * in that folder with a timestamp. The file is cut to its newer half past 512 KiB.
 */
public final class AppLog {
    /** The folder of the log file; set by App before the first line is logged. */
    public static volatile File dir;

    private static final long MAX_BYTES = 512L * 1024L;

    private AppLog() {
    }

    public static void log(String line) {
        Log.i("dalsavik", line);
        write(line);
    }

    /** Appends one timestamped line to the log file; failures are ignored. */
    public static synchronized void write(String line) {
        File folder = dir;
        if (folder == null) {
            return;
        }
        File file = new File(folder, "app.log");
        try {
            if (file.length() > MAX_BYTES) {
                byte[] bytes = java.nio.file.Files.readAllBytes(file.toPath());
                java.nio.file.Files.write(file.toPath(),
                        java.util.Arrays.copyOfRange(bytes, bytes.length / 2, bytes.length));
            }
            String stamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.ROOT).format(new Date());
            try (Writer writer = new FileWriter(file, true)) {
                writer.write(stamp + " " + line + "\n");
            }
        } catch (IOException | RuntimeException e) {
            Log.w("dalsavik", "log write failed", e);
        }
    }
}
