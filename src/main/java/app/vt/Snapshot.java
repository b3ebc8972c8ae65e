package app.vt;

/**
 * A terminal screen read from libghostty-vt: packed cells in row order, 48 columns wide (code
 * point in the low 21 bits, style index above).
 */
public final class Snapshot {
    public static final int COLUMNS = 48;

    public final int[] cells;

    public Snapshot(int[] cells) {
        this.cells = cells;
    }

    public int rows() {
        return cells.length / COLUMNS;
    }

    /** The screen as text, one line per row, trailing blanks trimmed. */
    public String text() {
        StringBuilder out = new StringBuilder();
        for (int row = 0; row < rows(); row++) {
            StringBuilder line = new StringBuilder();
            for (int column = 0; column < COLUMNS; column++) {
                int codePoint = cells[row * COLUMNS + column] & 0x1FFFFF;
                line.appendCodePoint(codePoint == 0 ? ' ' : codePoint);
            }
            out.append(line.toString().replaceAll("\\s+$", "")).append('\n');
        }
        return out.toString();
    }
}
