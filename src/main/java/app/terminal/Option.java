/*
 * Pairs an index with a label and compares and hashes on both. hashCode calls label.hashCode(), so
 * a null label throws there even though equals accepts it through Objects.equals.
 */
package app.terminal;

public final class Option {
    public final int index;
    public final String label;

    public Option(int index, String label) {
        this.index = index;
        this.label = label;
    }

    public java.lang.String toString() {
        return "Option(index=" + index + ", label=" + label + ")";
    }

    public int hashCode() {
        int h = java.lang.Integer.hashCode(index);
        h = h * 31 + label.hashCode();
        return h;
    }

    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof Option)) return false;
        var o = (Option) other;
        return index == o.index
            && java.util.Objects.equals(label, o.label);
    }
}
