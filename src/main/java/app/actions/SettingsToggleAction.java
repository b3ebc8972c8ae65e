/*
 * Turns a switch's boolean into a settings save. Each kind picks a SettingsUpdater kind and the
 * two flags given to saveSettings, and the Boolean that saveSettings returns goes back to the
 * caller. Kinds 0 and 1 also clear the app's turn history after a successful save: kind 0 when the
 * switch is turned on, kind 1 when it is turned off.
 */
package app.actions;

import kotlin.jvm.functions.Function1;
import dev.dalsavik.SettingsActivity;

public final class SettingsToggleAction implements Function1 {
    public final SettingsActivity activity;
    public final int kind;

    public SettingsToggleAction(SettingsActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final Object invoke(Object value) {
        Object saved;
        int kind = this.kind;
        // value must be a non-null Boolean; the cast or the unboxing throws otherwise.
        boolean enabled = ((Boolean) value).booleanValue();
        switch (kind) {
            case 0:
                // The switch kind maps to a different updater kind: 0 to 4, 1 to 3, 2 to 5, 3 to 1
                // and the default to 2.
                SettingsUpdater settingsUpdater = new SettingsUpdater(4, enabled);
                SettingsActivity settingsActivity = this.activity;
                saved = Boolean.valueOf(settingsActivity.saveSettings(false, false, settingsUpdater));
                if (((Boolean) saved).booleanValue() && enabled) {
                    // Turns are cleared only after saveSettings reports true, so a failed save
                    // keeps the existing turns.
                    settingsActivity.getApp().getTurns().clear();
                }
                break;
            case 1:
                SettingsUpdater settingsUpdater2 = new SettingsUpdater(3, enabled);
                SettingsActivity settingsActivity2 = this.activity;
                saved = Boolean.valueOf(settingsActivity2.saveSettings(false, false, settingsUpdater2));
                if (((Boolean) saved).booleanValue() && !enabled) {
                    settingsActivity2.getApp().getTurns().clear();
                }
                break;
            case 2:
                SettingsUpdater settingsUpdater3 = new SettingsUpdater(5, enabled);
                SettingsActivity settingsActivity3 = this.activity;
                saved = Boolean.valueOf(settingsActivity3.saveSettings(false, false, settingsUpdater3));
                break;
            case 3:
                SettingsUpdater settingsUpdater4 = new SettingsUpdater(1, enabled);
                SettingsActivity settingsActivity4 = this.activity;
                // Kind 3 and the default pass true as the second flag, where kinds 0 to 2 pass
                // false.
                saved = Boolean.valueOf(settingsActivity4.saveSettings(false, true, settingsUpdater4));
                break;
            default:
                SettingsUpdater settingsUpdater5 = new SettingsUpdater(2, enabled);
                SettingsActivity settingsActivity5 = this.activity;
                saved = Boolean.valueOf(settingsActivity5.saveSettings(false, true, settingsUpdater5));
                break;
        }
        return saved;
    }

}
