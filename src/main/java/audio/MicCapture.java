package audio;

import android.media.AudioRecord;

/** The microphone of a realtime session: its recorder and the "mic-stream" thread reading it. */
public final class MicCapture {
    public volatile boolean active;
    public volatile AudioRecord recorder;
    public Thread thread;

    /** Stops reading and releases the recorder. */
    public synchronized void stop() {
        active = false;
        AudioRecord record = recorder;
        recorder = null;
        if (record != null) {
            try {
                record.stop();
            } catch (IllegalStateException ignored) {
                // Not recording.
            }
        }
        Thread t = thread;
        thread = null;
        if (t != null && t != Thread.currentThread()) {
            try {
                t.join(1000L);
            } catch (InterruptedException ignored) {
                Thread.currentThread().interrupt();
            }
        }
        if (record != null) {
            record.release();
        }
    }
}
