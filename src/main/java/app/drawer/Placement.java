package app.drawer;

/**
 * Where a sheep stands on the herd screen, in reference units of the 480-wide layout: its left
 * edge, top edge and size. FRONT is the focused sheep; the others stand around and behind it.
 */
public enum Placement {
    FRONT(165, 300, 150),
    LEFT(28, 262, 96),
    RIGHT(356, 262, 96),
    BACK_LEFT(86, 196, 64),
    BACK_RIGHT(330, 196, 64),
    BACK(216, 176, 52);

    public final int x;
    public final int y;
    public final int size;

    Placement(int x, int y, int size) {
        this.x = x;
        this.y = y;
        this.size = size;
    }
}
