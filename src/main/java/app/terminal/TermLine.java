/*
 * Holds a line's text, its list of spans and a redacted flag, and compares and hashes on all
 * three. text and spans are dereferenced directly in both methods, so neither may be null.
 */
package app.terminal;

import java.util.ArrayList;

public final class TermLine {
    public final String text;
    /**
     * Raw ArrayList, so any element type is accepted; two lines are equal only if their spans
     * match element by element in the same order.
     */
    public final ArrayList spans;
    public final boolean redacted;

    public TermLine(String text, ArrayList spans, boolean redacted) {
        this.text = text;
        this.spans = spans;
        this.redacted = redacted;
    }

    public java.lang.String toString() {
        return "TermLine(text=" + text + ", spans=" + spans + ", redacted=" + redacted + ")";
    }

    public int hashCode() {
        int h = text.hashCode();
        h = h * 31 + spans.hashCode();
        h = h * 31 + java.lang.Boolean.hashCode(redacted);
        return h;
    }

    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof TermLine)) return false;
        var o = (TermLine) other;
        return text.equals(o.text)
            && spans.equals(o.spans)
            && redacted == o.redacted;
    }
}
