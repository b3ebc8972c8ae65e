/*
 * Groups the lines of one capture with cwd, stream, the redactions and neutralized counts, a
 * truncated flag and capturedAt. equals and hashCode cover all seven values; only cwd is checked
 * for null, so lines, stream and capturedAt must be non-null or both methods throw.
 */
package app.terminal;

import java.util.ArrayList;

public final class TerminalSnapshot {
    public final ArrayList lines;
    public final String cwd;
    public final String stream;
    public final int redactions;
    public final int neutralized;
    public final boolean truncated;
    public final String capturedAt;

    /**
     * The constructor stores the caller's list reference itself, so later changes to that list
     * show up here and alter hashCode and equals results.
     */
    public TerminalSnapshot(ArrayList lines, String cwd, String stream, int redactions, int neutralized, boolean truncated, String capturedAt) {
        this.lines = lines;
        this.cwd = cwd;
        this.stream = stream;
        this.redactions = redactions;
        this.neutralized = neutralized;
        this.truncated = truncated;
        this.capturedAt = capturedAt;
    }

    public java.lang.String toString() {
        return "TerminalSnapshot(lines=" + lines + ", cwd=" + cwd + ", stream=" + stream + ", redactions=" + redactions + ", neutralized=" + neutralized + ", truncated=" + truncated + ", capturedAt=" + capturedAt + ")";
    }

    public int hashCode() {
        int h = lines.hashCode();
        h = h * 31 + (cwd == null ? 0 : cwd.hashCode());
        h = h * 31 + stream.hashCode();
        // Integer.hashCode returns the int itself, so, for example, a redactions count of 3 adds 3
        // after the running hash is multiplied by 31.
        h = h * 31 + java.lang.Integer.hashCode(redactions);
        h = h * 31 + java.lang.Integer.hashCode(neutralized);
        h = h * 31 + java.lang.Boolean.hashCode(truncated);
        h = h * 31 + capturedAt.hashCode();
        return h;
    }

    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof TerminalSnapshot)) return false;
        var o = (TerminalSnapshot) other;
        return lines.equals(o.lines)
            && java.util.Objects.equals(cwd, o.cwd)
            && stream.equals(o.stream)
            && redactions == o.redactions
            && neutralized == o.neutralized
            && truncated == o.truncated
            && capturedAt.equals(o.capturedAt);
    }
}
