package realtime;

/**
 * kind 0 runs the connect-ready path; any other value runs the periodic tick.
 */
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
                SaveJob saveJob = owner.state;
                boolean ready;
                synchronized (saveJob) {
                    ready = false;
                    if (!saveJob.closed && saveJob.connection != null) {
                        boolean timedOut = false;
                        // The deadline is checked before marking ready, so a connection that opens
                        // late fails instead. Example: started at 1000, timeoutMs 5000, now 6200
                        // gives elapsed 5200, which fails.
                        if (!saveJob.connected) {
                            Number startedAt = saveJob.connectStartedAt;
                            if (startedAt != null) {
                                long connectStart = startedAt.longValue();
                                long elapsed = ((Number) saveJob.clock.invoke()).longValue() - connectStart;
                                if (elapsed >= saveJob.timeoutMs) {
                                    saveJob.fail("Voice connection timed out");
                                    timedOut = true;
                                }
                            }
                        }
                        if (!timedOut) {
                            if (!saveJob.connected) {
                                saveJob.connected = true;
                                // Restarts the stall timer at connect, so time spent connecting
                                // never counts as stalled sending.
                                saveJob.lastProgressAt = ((Number) saveJob.clock.invoke()).longValue();
                            }
                            saveJob.drainQueue();
                            ready = !saveJob.closed;
                        }
                    }
                }
                // wasReady was read before the lock, so connect_ready fires only on the
                // false-to-true change, and outside the lock.
                if (ready && !wasReady) {
                    owner.events.invoke("connect_ready", owner.state.readyPayload());
                }
                owner.scheduleTick();
                return ready;
            }
            default: {
                // Periodic check for expired input, connect timeouts and stalled sending.
                owner.pendingTick = null;
                // pendingTick was cleared first because scheduleTick skips while one is pending;
                // this lets the next tick be armed.
                SaveJob saveJob = owner.state;
                synchronized (saveJob) {
                    if (!saveJob.closed) {
                        long now = ((Number) saveJob.clock.invoke()).longValue();
                        java.util.ArrayDeque queue = saveJob.queue;
                        TranscriptEntry oldest = (TranscriptEntry) (!queue.isEmpty() ? queue.peekFirst() : null);
                        // An entry waiting at least timeoutMs fails the whole session rather than
                        // being dropped.
                        if (oldest != null && now - oldest.timestamp >= saveJob.timeoutMs) {
                            saveJob.fail("Queued voice input expired; input may be partial");
                        } else {
                            boolean timedOut = false;
                            if (!saveJob.connected) {
                                Number startedAt = saveJob.connectStartedAt;
                                if (startedAt != null && now - startedAt.longValue() >= saveJob.timeoutMs) {
                                    saveJob.fail("Voice connection timed out");
                                    timedOut = true;
                                }
                            }
                            if (!timedOut) {
                                okhttp3.WebSocket connection = saveJob.connection;
                                long queued;
                                if (connection != null) {
                                    queued = Math.max(connection.queueSize(), 0L);
                                } else {
                                    queued = 0L;
                                }
                                // A shrinking backlog counts as progress. Example: 4096 bytes last
                                // tick and 1024 now moves lastProgressAt to now.
                                if (queued < saveJob.lastQueuedBytes) {
                                    saveJob.lastProgressAt = now;
                                }
                                // Stalled means connected, work left, and no progress for
                                // timeoutMs; lastQueuedBytes only advances while the session stays
                                // alive.
                                if (saveJob.connected && (!saveJob.queue.isEmpty() || queued > 0L)
                                        && now - saveJob.lastProgressAt >= saveJob.timeoutMs) {
                                    saveJob.fail("Voice sending stalled; input may be partial");
                                } else {
                                    saveJob.lastQueuedBytes = queued;
                                    saveJob.drainQueue();
                                }
                            }
                        }
                    }
                }
                owner.scheduleTick();
                return kotlin.Unit.INSTANCE;
            }
        }
    }
}
