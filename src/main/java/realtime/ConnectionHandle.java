package realtime;

import java.util.concurrent.atomic.AtomicLong;

/** Identity of one realtime connection, numbered from 1 in the process (for metrics lines). */
public final class ConnectionHandle {
    private static final AtomicLong COUNTER = new AtomicLong();
    public final long id = COUNTER.incrementAndGet();
}
