package audio;

import java.util.ArrayDeque;

import kotlin.jvm.functions.Function1;

/**
 * Microphone audio of a realtime session: every chunk is counted in {@link #samples} (bytes of
 * 16-bit PCM) and, until the press counts as a hold, queued; once {@link #flushed} chunks go
 * straight to the sender. A chunk the sender refuses closes the buffer as failed.
 */
public final class AudioBuffer {
    public final Bytes samples = new Bytes();
    public final ArrayDeque<byte[]> queue = new ArrayDeque<>();
    public boolean open = true;
    public int pending;
    public boolean flushed;
    public boolean failed;
    /** Sends one chunk; false when it could not be sent. */
    public Function1<byte[], Boolean> sender;

    /** Adds a chunk: queued before the flush, sent after it. Returns false once failed. */
    public synchronized boolean add(byte[] chunk) {
        samples.add(chunk.length);
        if (!open) {
            return !failed;
        }
        if (!flushed || sender == null) {
            queue.addLast(chunk);
            pending += chunk.length;
            return true;
        }
        if (!sender.invoke(chunk)) {
            open = false;
            failed = true;
            return false;
        }
        return true;
    }

    /** A running byte count. */
    public static final class Bytes {
        private int count;

        void add(int n) {
            count += n;
        }

        public int size() {
            return count;
        }
    }
}
