package app.actions;

import java.io.File;
import java.util.Comparator;

import app.drawer.AgentCard;
import app.drawer.Flock;
import kotlin.Pair;
import kotlin.comparisons.ComparisonsKt;
import app.terminal.Agent;

import org.json.JSONObject;

/**
 * Kinds 0, 1 and 4 compare second with first. They therefore order opposite to kinds 2, 3 and the
 * default, which compare first with second.
 */
public final class SortComparator implements Comparator {
    public final int kind;

    public SortComparator(int kind) {
        this.kind = kind;
    }

    @Override
    public final int compare(Object first, Object second) {
        switch (this.kind) {
            case 0:
                // optLong yields 0 when created_at is missing or not a number, so such items sort
                // as if created at 0.
                return ComparisonsKt.compareValues(Long.valueOf(((JSONObject) second).optLong("created_at")), Long.valueOf(((JSONObject) first).optLong("created_at")));
            case 1:
                return ComparisonsKt.compareValues(((Agent) second).rank, ((Agent) first).rank);
            case 2:
                return ComparisonsKt.compareValues(((File) first).getName(), ((File) second).getName());
            case 3:
                // Herd cards: the focused sheep is added last, so it is drawn above the others.
                return Boolean.compare(((AgentCard) first).focused, ((AgentCard) second).focused);
            case 4:
                int working = ((Flock) second).countWorking();
                return ComparisonsKt.compareValues(Integer.valueOf(working), Integer.valueOf(((Flock) first).countWorking()));
            default:
                // value must be a Long, or the cast throws.
                return ComparisonsKt.compareValues((Long) ((Pair) first).getSecond(), (Long) ((Pair) second).getSecond());
        }
    }
}
