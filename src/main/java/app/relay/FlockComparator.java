package app.relay;

import java.util.Comparator;

import app.drawer.Flock;

/**
 * Orders host groups: by {@code base} first, then for kind 2 the group with the focused sheep
 * first, for kind 3 by host name.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public final class FlockComparator implements Comparator<Object> {
    private final Comparator base;
    private final int kind;

    public FlockComparator(Comparator base, int kind) {
        this.base = base;
        this.kind = kind;
    }

    @Override
    public int compare(Object first, Object second) {
        int result = base.compare(first, second);
        if (result != 0) return result;
        Flock a = (Flock) first;
        Flock b = (Flock) second;
        if (kind == 2) return Boolean.compare(b.focused, a.focused);
        return a.host.compareToIgnoreCase(b.host);
    }
}
