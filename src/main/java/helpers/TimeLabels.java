package helpers;

import app.json.HerdUtils;

/** Time labels of the inbox timeline. */
public final class TimeLabels {
    private TimeLabels() {
    }

    /** "5m ago" for an ISO-8601 instant (see {@link HerdUtils#formatAgo}). */
    public static String format(String isoInstant, boolean exact) {
        return HerdUtils.formatAgo(isoInstant, exact);
    }
}
