package audio;

import java.io.File;

/**
 * A finished recording: the file, its format ("wav"), length in ms and peak level (0..1). One
 * class for the names app.audio / audio / speech.
 */
public final class ClipResult {
    public final File file;
    public final String format;
    public final long durationMs;
    public final float peak;

    public ClipResult(File file, String format, long durationMs, float peak) {
        this.file = file;
        this.format = format;
        this.durationMs = durationMs;
        this.peak = peak;
    }
}
