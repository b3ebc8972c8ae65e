/*
 * Runs one of two session steps chosen by kind: kind 0 completes the connection and announces
 * readiness, and any other kind is the periodic tick that expires queued input, enforces the
 * connect timeout and detects stalled sending. Both steps read and update the owner's SessionState
 * under its lock, report failures through the state's fail, and end with scheduleTick so ticks
 * keep running while work remains.
 */
package realtime;

public final class VoiceTickTask implements kotlin.jvm.functions.Function0 {
    public final int kind;
    public final VoiceSession owner;

    public VoiceTickTask(VoiceSession owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final Object invoke() {
        VoiceSession owner = this.owner;
        switch (this.kind) {
            case 0: {
                // Marks the connection ready and reports it once.
                boolean wasReady = owner.state.connected;
                SessionState sessionState = owner.state;
                boolean ready;
                // wasReady is read just before this block, so the ready event below fires only on
                // the transition from not connected to connected.
                synchronized (sessionState) {
                    ready = false;
                    if (!sessionState.closed && sessionState.connection != null) {
                        boolean timedOut = false;
                        if (!sessionState.connected) {
                            Number startedAt = sessionState.connectStartedAt;
                            if (startedAt != null) {
                                long connectStart = startedAt.longValue();
                                long elapsed = ((Number) sessionState.clock.invoke()).longValue() - connectStart;
                                // With connectStartedAt 1000, a clock of 6000 and timeoutMs 5000,
                                // elapsed is 5000, which meets the limit and fails the connection
                                // instead of marking it ready.
                                if (elapsed >= sessionState.timeoutMs) {
                                    sessionState.fail("Voice connection timed out");
                                    timedOut = true;
                                }
                            }
                        }
                        if (!timedOut) {
                            if (!sessionState.connected) {
                                sessionState.connected = true;
                                // Starting the progress clock at the moment of connection keeps
                                // the stall check from counting time spent connecting.
                                sessionState.lastProgressAt = ((Number) sessionState.clock.invoke()).longValue();
                            }
                            sessionState.drainQueue();
                            // Read after drainQueue, so ready reflects whether the state is still
                            // open once draining is done.
                            ready = !sessionState.closed;
                        }
                    }
                }
                if (ready && !wasReady) {
                    // The payload is built outside the lock, as is the event call itself.
                    owner.events.invoke("connect_ready", owner.state.readyPayload());
                }
                owner.scheduleTick();
                // Returns the outcome boxed as a Boolean.
                return ready;
            }
            default: {
                // Periodic check for expired input, connect timeouts and stalled sending.
                owner.pendingTick = null;
                SessionState sessionState = owner.state;
                synchronized (sessionState) {
                    if (!sessionState.closed) {
                        long now = ((Number) sessionState.clock.invoke()).longValue();
                        java.util.ArrayDeque queue = sessionState.queue;
                        TranscriptEntry oldest = (TranscriptEntry) (!queue.isEmpty() ? queue.peekFirst() : null);
                        // With the oldest entry queued at 2000, now 7000 and timeoutMs 5000, the
                        // entry has waited 5000 and the whole session fails as expired.
                        if (oldest != null && now - oldest.timestamp >= sessionState.timeoutMs) {
                            sessionState.fail("Queued voice input expired; input may be partial");
                        } else {
                            boolean timedOut = false;
                            if (!sessionState.connected) {
                                Number startedAt = sessionState.connectStartedAt;
                                if (startedAt != null && now - startedAt.longValue() >= sessionState.timeoutMs) {
                                    sessionState.fail("Voice connection timed out");
                                    timedOut = true;
                                }
                            }
                            if (!timedOut) {
                                okhttp3.WebSocket connection = sessionState.connection;
                                long queued;
                                if (connection != null) {
                                    // A negative queue size is clamped to 0.
                                    queued = Math.max(connection.queueSize(), 0L);
                                } else {
                                    queued = 0L;
                                }
                                // Progress means the socket's unsent bytes shrank since the last
                                // tick; for example, going from 800 to 300 resets lastProgressAt
                                // to now.
                                if (queued < sessionState.lastQueuedBytes) {
                                    sessionState.lastProgressAt = now;
                                }
                                // Stalled only once connected, while input or unsent bytes remain,
                                // and after timeoutMs with no progress; an idle connection with
                                // nothing to send never stalls.
                                if (sessionState.connected && (!sessionState.queue.isEmpty() || queued > 0L)
                                        && now - sessionState.lastProgressAt >= sessionState.timeoutMs) {
                                    sessionState.fail("Voice sending stalled; input may be partial");
                                } else {
                                    // The byte count is recorded only when the session is not
                                    // failing, giving the next tick its baseline for measuring
                                    // progress.
                                    sessionState.lastQueuedBytes = queued;
                                    sessionState.drainQueue();
                                }
                            }
                        }
                    }
                }
                // Can schedule again because pendingTick was cleared at the start of this run;
                // otherwise scheduleTick would see a pending tick and return.
                owner.scheduleTick();
                return kotlin.Unit.INSTANCE;
            }
        }
    }
}
