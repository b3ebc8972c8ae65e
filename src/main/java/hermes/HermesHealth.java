package hermes;

/**
 * Result of a Hermes health check: whether runs can be submitted ({@link #ready}), whether the
 * server answered at all, when it was checked (wall clock ms), and whether the link is TLS or a
 * local (loopback / private) address.
 */
public final class HermesHealth {
    public final boolean ready;
    public final boolean reachable;
    public final long checkedAt;
    public final boolean secure;
    public final boolean local;

    public HermesHealth(boolean ready, boolean reachable, long checkedAt, boolean secure, boolean local) {
        this.ready = ready;
        this.reachable = reachable;
        this.checkedAt = checkedAt;
        this.secure = secure;
        this.local = local;
    }

    @Override
    public String toString() {
        return "HermesHealth(ready=" + ready + ", reachable=" + reachable + ", checkedAt=" + checkedAt
                + ", secure=" + secure + ", local=" + local + ")";
    }
}
