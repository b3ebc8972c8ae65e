package app.drawer;

/** A small coloured tag of a timeline row, e.g. DONE in green. */
public final class StatusTag {
    public final int color;
    public final String text;

    public StatusTag(int color, String text) {
        this.color = color;
        this.text = text;
    }
}
