/*
 * Marks a range from start to end with an optional Integer fg and a bold flag, and compares and
 * hashes on all four values.
 */
package app.terminal;

public final class Span {
    public final int start;
    public final int end;
    public final Integer fg;
    public final boolean bold;

    public Span(int start, int end, Integer fg, boolean bold) {
        this.start = start;
        this.end = end;
        this.fg = fg;
        this.bold = bold;
    }

    public java.lang.String toString() {
        return "Span(start=" + start + ", end=" + end + ", fg=" + fg + ", bold=" + bold + ")";
    }

    public int hashCode() {
        // For start 2, end 5, fg null and bold false: (2*31+5) = 67, 67*31+0 = 2077, and
        // 2077*31+1237 = 65624, where 1237 is Boolean.hashCode(false).
        int h = java.lang.Integer.hashCode(start);
        h = h * 31 + java.lang.Integer.hashCode(end);
        h = h * 31 + (fg == null ? 0 : fg.hashCode());
        h = h * 31 + java.lang.Boolean.hashCode(bold);
        return h;
    }

    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof Span)) return false;
        var o = (Span) other;
        return start == o.start
            && end == o.end
            && java.util.Objects.equals(fg, o.fg)
            && bold == o.bold;
    }
}
