/*
 * Holds one synced view of the herd (a cursor, machine, agent and approval lists, and the sync
 * time) with value equality over all five.
 */
package app.terminal;

import java.util.ArrayList;

public final class HerdSnapshot {
    public final String cursor;
    /**
     * The lists are raw, so nothing checks their contents; comparison relies on each element's own
     * equals and hashCode.
     */
    public final ArrayList machines;
    public final ArrayList agents;
    public final ArrayList approvals;
    public final String syncedAt;

    public HerdSnapshot(String cursor, ArrayList machines, ArrayList agents, ArrayList approvals, String syncedAt) {
        this.cursor = cursor;
        this.machines = machines;
        this.agents = agents;
        this.approvals = approvals;
        this.syncedAt = syncedAt;
    }

    public java.lang.String toString() {
        return "HerdSnapshot(cursor=" + cursor + ", machines=" + machines + ", agents=" + agents + ", approvals=" + approvals + ", syncedAt=" + syncedAt + ")";
    }

    /**
     * Every field must be non-null. Lists compare element by element in order, and syncedAt takes
     * part, so the same data synced at two times is unequal.
     */
    public int hashCode() {
        // Folds each field in with a factor of 31, in the order equals compares them; int overflow
        // wraps silently.
        int h = cursor.hashCode();
        h = h * 31 + machines.hashCode();
        h = h * 31 + agents.hashCode();
        h = h * 31 + approvals.hashCode();
        h = h * 31 + syncedAt.hashCode();
        return h;
    }

    public boolean equals(Object other) {
        if (this == other) return true;
        // instanceof is false for null, so equals(null) returns false before any field is read.
        if (!(other instanceof HerdSnapshot)) return false;
        var o = (HerdSnapshot) other;
        return cursor.equals(o.cursor)
            && machines.equals(o.machines)
            && agents.equals(o.agents)
            && approvals.equals(o.approvals)
            && syncedAt.equals(o.syncedAt);
    }
}
