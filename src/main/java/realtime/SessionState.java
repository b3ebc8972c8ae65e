package realtime;

import java.util.concurrent.atomic.AtomicLong;

/** Identity of one realtime connection, numbered from 1 in the process (for metrics lines). */
public final class SessionState {
    private static final AtomicLong COUNTER = new AtomicLong();
    public final long connectionId = COUNTER.incrementAndGet();
    /** Same as connectionId. */
    public final long id = connectionId;
}
