/*
 * Coordinates one voice connection: a SessionState object serves as the lock for all connection
 * state, and a single shared scheduler runs 50 ms ticks for as long as work is pending. fail, via
 * shutdown, closes the session once, cancelling the pending tick and the pending socket. Notices
 * are queued under the state lock and delivered by flushNotice only after that lock is released,
 * so onNotice is not invoked while the calling thread holds it. fail and runLocked both flush in a
 * finally block, so a notice left behind by a nested locked call is delivered by the outermost
 * one.
 */
package realtime;

import kotlin.jvm.internal.Intrinsics;

import app.actions.CheckValueSupplier;
import app.actions.ExecutorTask;
import app.actions.BoundCallback;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

public final class VoiceSession {
    public static final okhttp3.OkHttpClient socketClient;
    /**
     * Gives each session a distinct id; the first session constructed gets 1.
     */
    public static final AtomicLong idCounter;
    /**
     * One thread serves the ticks of every session, so a slow tick delays the ticks of the others.
     */
    public static final ScheduledExecutorService scheduler;
    public final BoundCallback onReady;
    public final BoundCallback onNotice;
    public final kotlin.jvm.functions.Function0 flusher;
    public final kotlin.jvm.functions.Function2 events;
    public final long sessionId;
    public final SessionState state;
    public boolean active;
    public okhttp3.WebSocket pendingSocket;
    /**
     * Non-null while a tick is scheduled; scheduleTick refuses to schedule another until it is
     * cleared, and shutdown cancels and clears it.
     */
    public volatile ScheduledFuture pendingTick;
    /**
     * Set by shutdown while the state lock is held and taken, then cleared, by flushNotice.
     */
    public NoticeEvent pendingNotice;
    public volatile boolean closed;

    static {
        idCounter = new AtomicLong();
        scheduler = Executors.newSingleThreadScheduledExecutor(new app.chat.NamedThreadFactory(5));
        // A read timeout of 0 disables it in OkHttp, so an idle socket is not dropped for silence,
        // while a ping every 15 s checks that the link is still alive.
        okhttp3.OkHttpClient.Builder builder = HttpDefaults.httpClient.newBuilder();
        TimeUnit unit = TimeUnit.SECONDS;
        builder.readTimeout(0L, unit);
        builder.pingInterval(15L, unit);
        socketClient = builder.build();
    }

    /**
     * The clock and the events sink go into the SessionState together with a callback built over
     * this session's fail method.
     */
    public VoiceSession(kotlin.jvm.functions.Function0 clock, BoundCallback onReady, BoundCallback onNotice, kotlin.jvm.functions.Function2 events) {
        CheckValueSupplier supplier = new CheckValueSupplier(6);
        this.onReady = onReady;
        this.onNotice = onNotice;
        this.flusher = supplier;
        this.events = events;
        this.sessionId = idCounter.incrementAndGet();
        BoundCallback fail = new BoundCallback(1, this, VoiceSession.class, "fail", "fail(Ljava/lang/String;)V", 0, 10);
        this.state = new SessionState(clock, fail, events);
    }

    /**
     * Closes the session and cancels whatever socket shutdown hands back; a repeated call finds
     * closed already set, gets null, and only flushes.
     */
    public final void fail(String message) {
        try {
            synchronized (this.state) {
                TerminationEvent termination = this.shutdown(message);
                if (termination != null) {
                    okhttp3.WebSocket socket = termination.socket;
                    if (socket != null) {
                        socket.cancel();
                    }
                }
            }
        } finally {
            // Runs after the lock is released, so the notice queued by shutdown reaches onNotice
            // outside the lock.
            this.flushNotice();
        }
    }

    /**
     * Runs block under the state lock and returns its result; the finally flush delivers any
     * notice the block queued, or does nothing when this call is itself nested inside another
     * locked call.
     */
    public final Object runLocked(kotlin.jvm.functions.Function0 block) {
        Object result;
        try {
            synchronized (this.state) {
                result = block.invoke();
            }
            return result;
        } finally {
            this.flushNotice();
        }
    }

    public final void flushNotice() {
        // Delivering here would run onNotice under the lock; the notice stays queued for the
        // outermost caller's finally to deliver.
        if (Thread.holdsLock(this.state)) {
            return;
        }
        NoticeEvent pending;
        synchronized (this.state) {
            // Taking and clearing under the lock ensures that one queued notice is delivered by
            // one flush only.
            pending = this.pendingNotice;
            this.pendingNotice = null;
        }
        if (pending == null) {
            return;
        }
        try {
            String msg = pending.message;
            if (msg != null) {
                this.onNotice.invoke(msg);
            }
        } finally {
            // flusher runs after every notice that was taken, even when onNotice throws or the
            // message is null.
            this.flusher.invoke();
        }
    }

    public final synchronized void scheduleTick() {
        boolean needsActivity;
        // Under this session's monitor, so at most one tick is pending at a time.
        if (this.closed) {
            return;
        }
        if (this.pendingTick != null) {
            return;
        }
        SessionState sessionState = this.state;
        synchronized (sessionState) {
            // Work is pending while the socket is still connecting, while input is queued, or
            // while the socket still holds unsent bytes; a closed state or a missing connection
            // needs no tick.
            if (!sessionState.closed && sessionState.connection != null) {
                if (!sessionState.connected) {
                    needsActivity = true;
                } else if (!sessionState.queue.isEmpty()) {
                    needsActivity = true;
                } else {
                    okhttp3.WebSocket socket = sessionState.connection;
                    Intrinsics.checkNotNull(socket);
                    needsActivity = socket.queueSize() > 0L;
                }
            } else {
                needsActivity = false;
            }
        }
        if (!needsActivity) {
            return;
        }
        // Fires once after 50 ms; pendingTick stays set until the tick clears it, which
        // VoiceTickTask's periodic case does before rescheduling.
        this.pendingTick = scheduler.schedule(new ExecutorTask(16, this), 50L, TimeUnit.MILLISECONDS);
    }

    /**
     * Not synchronized itself; fail calls it with the state lock held. Only the first call acts:
     * it cancels the pending tick without interrupting one already running, releases the state,
     * queues the notice and hands over pendingSocket, clearing it so the same socket is not
     * returned twice.
     */
    public final TerminationEvent shutdown(String message) {
        if (this.closed) {
            return null;
        }
        this.closed = true;
        ScheduledFuture scheduledFuture = this.pendingTick;
        if (scheduledFuture != null) {
            scheduledFuture.cancel(false);
        }
        this.pendingTick = null;
        this.state.release();
        this.pendingNotice = new NoticeEvent(message);
        okhttp3.WebSocket socket = this.pendingSocket;
        this.pendingSocket = null;
        return new TerminationEvent(socket);
    }
}
