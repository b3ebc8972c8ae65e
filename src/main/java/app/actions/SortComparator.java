package app.actions;

import java.io.File;
import java.util.Comparator;

import app.core.AgentEntry;
import app.drawer.DrawerCounts;
import app.drawer.DrawerRow;
import app.drawer.Flock;
import app.json.HerdUtils;
import app.terminal.Agent;

import org.json.JSONObject;

/**
 * Kinds 0, 1 and 4 pass rhs before lhs. They therefore order opposite to kinds 2, 3 and the
 * default, which pass lhs first.
 */
public final class SortComparator implements Comparator {
    public final int kind;

    public SortComparator(int kind) {
        this.kind = kind;
    }

    @Override
    public final int compare(Object lhs, Object rhs) {
        Object second = rhs;
        Object first = lhs;
        switch (this.kind) {
            case 0:
                // optLong yields 0 when created_at is missing or not a number, so such items sort
                // as if created at 0.
                return HerdUtils.compareNullable(Long.valueOf(((JSONObject) second).optLong("created_at")), Long.valueOf(((JSONObject) first).optLong("created_at")));
            case 1:
                return HerdUtils.compareNullable(((Agent) second).rank, ((Agent) first).rank);
            case 2:
                return HerdUtils.compareNullable(((File) first).getName(), ((File) second).getName());
            case 3:
                DrawerCounts drawerCounts = ((DrawerRow) first).counts;
                Integer valueOf = Integer.valueOf(drawerCounts.working + drawerCounts.idle);
                DrawerCounts drawerCounts2 = ((DrawerRow) second).counts;
                return HerdUtils.compareNullable(valueOf, Integer.valueOf(drawerCounts2.working + drawerCounts2.idle));
            case 4:
                int working = ((Flock) second).countWorking();
                return HerdUtils.compareNullable(Integer.valueOf(working), Integer.valueOf(((Flock) first).countWorking()));
            default:
                // value must be a Long, or the cast throws.
                return HerdUtils.compareNullable((Long) ((AgentEntry) first).value, (Long) ((AgentEntry) second).value);
        }
    }
}
