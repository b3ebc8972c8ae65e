/*
 * Receives a chosen level and saves it through the settings activity, using a LevelUpdate of the
 * same kind. Kind 0 saves with the second flag set and returns to the power screen. Kind 1 saves
 * with neither flag, and kind 2 or higher saves with the first flag; both return to the display
 * screen.
 */
package app.actions;

import dev.dalsavik.SettingsActivity;

import actions.Screen;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/** Saves a chosen power or display level and returns to its settings screen. */
public final class PowerDisplayFunction implements Function1 {
    public final int kind;
    public final SettingsActivity activity;
    public final int[] levels;

    public PowerDisplayFunction(SettingsActivity activity, int[] levels, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.levels = levels;
    }

    @Override
    public final Object invoke(Object value) {
        // The argument must be a non-null Integer; anything else fails at this cast or unboxing.
        int level = (Integer) value;
        SettingsActivity activity = this.activity;
        switch (kind) {
            case 0:
                // Navigation happens only when saveSettings reports success, so a failed save
                // leaves the current screen open.
                if (activity.saveSettings(false, true, new LevelUpdate(levels, level, 0))) {
                    activity.navigate(Screen.POWER);
                }
                return Unit.INSTANCE;
            case 1:
                if (activity.saveSettings(false, false, new LevelUpdate(levels, level, 1))) {
                    activity.navigate(Screen.DISPLAY);
                }
                return Unit.INSTANCE;
            default:
                if (activity.saveSettings(true, false, new LevelUpdate(levels, level, 2))) {
                    activity.navigate(Screen.DISPLAY);
                }
                return Unit.INSTANCE;
        }
    }
}
