package app.terminal;

/** One line of a hunk: kind "add", "del" or "ctx", its old and new line numbers, and its text. */
public final class DiffLine {
    public final String kind;
    public final Integer oldNumber;
    public final Integer newNumber;
    public final String text;

    public DiffLine(String kind, Integer oldNumber, Integer newNumber, String text) {
        this.kind = kind;
        this.oldNumber = oldNumber;
        this.newNumber = newNumber;
        this.text = text;
    }

    /** "+text", "-text" or " text", as the explain request sends it. */
    @Override
    public String toString() {
        return ("add".equals(kind) ? "+" : "del".equals(kind) ? "-" : " ") + text;
    }
}
