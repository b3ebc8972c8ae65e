package app.drawer;

import kotlin.jvm.functions.Function0;

/** One row of the herd menu: title, caption and what opening it does. */
public final class MenuItem {
    public final String title;
    public final CharSequence subtitle;
    public final Function0<?> action;

    public MenuItem(String title, CharSequence subtitle, Function0<?> action) {
        this.title = title;
        this.subtitle = subtitle;
        this.action = action;
    }

    /** Title and caption; the menu rebuilds its rows when this changes. */
    @Override
    public String toString() {
        return title + "|" + subtitle;
    }
}
