/*
 * Immutable pair of counters, queued bytes and a longest queue time in milliseconds, compared
 * field by field.
 */
package realtime;

public final class QueueStats {
    public final long queuedBytes;
    public final long maxQueueMs;

    public QueueStats(long queuedBytes, long maxQueueMs) {
        this.queuedBytes = queuedBytes;
        this.maxQueueMs = maxQueueMs;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof QueueStats)) {
            return false;
        }
        QueueStats queueStats = (QueueStats) obj;
        if (this.queuedBytes != queueStats.queuedBytes) {
            return false;
        }
        return this.maxQueueMs == queueStats.maxQueueMs;
    }

    public final int hashCode() {
        // Combines both fields the 31-multiplier way; for queuedBytes 1 and maxQueueMs 2,
        // Long.hashCode gives 1 and 2, so the result is 1 * 31 + 2 = 33.
        return Long.hashCode(this.maxQueueMs) + (Long.hashCode(this.queuedBytes) * 31);
    }

    public final String toString() {
        return "Stats(queuedBytes=" + this.queuedBytes + ", maxQueueMs=" + this.maxQueueMs + ")";
    }
}
