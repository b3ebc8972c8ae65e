package app.drawer;

import java.util.List;

/**
 * What the herd screen shows: a title and subtitle, either single sheep ({@link #cards}) or sheep
 * grouped per host ({@link #flocks}), and the time of day for the logo.
 */
public final class HerdScreen {
    public final String title;
    public final String subtitle;
    @SuppressWarnings("rawtypes")
    public final List cards;
    @SuppressWarnings("rawtypes")
    public final List flocks;
    public final TimeSlot time;

    public HerdScreen(String title, String subtitle, List<?> cards, List<?> flocks, TimeSlot time) {
        this.title = title;
        this.subtitle = subtitle;
        this.cards = cards;
        this.flocks = flocks;
        this.time = time;
    }
}
