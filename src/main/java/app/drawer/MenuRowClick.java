package app.drawer;

import android.view.View;

import dev.dalsavik.herdr.ui.MenuActivity;

/** A tap on a menu row: highlights the row, then opens it. */
public final class MenuRowClick implements View.OnClickListener {
    private final MenuActivity activity;
    private final int index;
    private final MenuItem item;

    public MenuRowClick(MenuActivity activity, int index, MenuItem item) {
        this.activity = activity;
        this.index = index;
        this.item = item;
    }

    @Override
    public void onClick(View view) {
        activity.selectedIndex = index;
        activity.refreshHighlight();
        item.action.invoke();
    }
}
