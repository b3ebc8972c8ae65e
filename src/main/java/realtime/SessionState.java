package realtime;

import java.util.ArrayDeque;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

import okhttp3.WebSocket;

/**
 * Send state of a {@link VoiceSession}, guarded by its own monitor: the socket, whether it is
 * connected, the entries waiting to be sent, size limits, and the timers the tick checks
 * (connect timeout, expired input, stalled sending).
 */
public final class SessionState {
    public final Function0 clock;
    public final Function1 onFail;
    public final Function2 events;
    public boolean closed;
    public boolean closing;
    public boolean stopped;
    public boolean connected;
    public WebSocket connection;
    public final ArrayDeque<TranscriptEntry> queue = new ArrayDeque<>();
    public Long connectStartedAt;
    public long timeoutMs = 10_000L;
    public long lastProgressAt;
    public long lastQueuedBytes;
    /** Bytes queued here and not yet handed to the socket. */
    public long buffered;
    public long maxPayload = 256 * 1024L;
    public long maxBuffered = 1024 * 1024L;
    public long lastFrameSize;

    public SessionState(Function0 clock, Function1 onFail, Function2 events) {
        this.clock = clock;
        this.onFail = onFail;
        this.events = events;
    }

    /** Binds the socket whose connection is starting now. */
    public synchronized void attach(WebSocket socket) {
        connection = socket;
        connectStartedAt = ((Number) clock.invoke()).longValue();
        lastProgressAt = connectStartedAt;
    }

    /** Queues a text frame to send once connected. */
    public synchronized void enqueue(TranscriptEntry entry) {
        queue.addLast(entry);
        buffered += entry.bytes;
        drainQueue();
    }

    /** Sends queued entries in order while connected; a refused send fails the session. */
    public synchronized void drainQueue() {
        if (closed || !connected || connection == null) {
            return;
        }
        while (!queue.isEmpty()) {
            TranscriptEntry entry = queue.peekFirst();
            if (!connection.send(entry.text)) {
                fail("Voice sending failed; input may be partial");
                return;
            }
            queue.removeFirst();
            buffered -= entry.bytes;
            lastProgressAt = ((Number) clock.invoke()).longValue();
        }
    }

    /** Fails the session through its fail callback. */
    public void fail(String message) {
        onFail.invoke(message);
    }

    /** Drops the queue and the socket reference; the session closes the socket itself. */
    public synchronized void release() {
        closed = true;
        queue.clear();
        buffered = 0L;
        connection = null;
    }

    /** Fields of the connect_ready metric. */
    public QueueStats readyPayload() {
        return snapshot();
    }

    /** Current numbers for metric lines: bytes waiting here and how long the oldest has waited. */
    public synchronized QueueStats snapshot() {
        TranscriptEntry oldest = queue.peekFirst();
        return new QueueStats(buffered, oldest == null ? 0L : ((Number) clock.invoke()).longValue() - oldest.timestamp);
    }
}
