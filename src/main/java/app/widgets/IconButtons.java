package app.widgets;

import android.widget.ImageButton;

import app.ui.ViewFactory;
import kotlin.jvm.functions.Function0;

/** Round icon buttons of the settings-style kit. */
public final class IconButtons {
    private IconButtons() {
    }

    /** An icon button with an accessibility label; {@code mask} picks the kit's defaults. */
    public static ImageButton createIconButton(ViewFactory factory, int icon, String label, int tint, Function0<?> action, int mask) {
        return ViewFactory.createIconButton(factory, icon, label, tint, action, mask);
    }
}
