package app.actions;

import app.core.Callback;
import dev.dalsavik.SettingsActivity;

/**
 * Saves one boolean setting chosen by kind and returns, as a Boolean, whether saveSettings
 * succeeded.
 */
public final class SettingsToggleAction implements Callback {
    public final SettingsActivity activity;
    public final int kind;

    public SettingsToggleAction(SettingsActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final Object invoke(Object obj) {
        Object valueOf;
        int i = this.kind;
        boolean booleanValue = ((Boolean) obj).booleanValue();
        switch (i) {
            case 0:
                SettingsUpdater settingsUpdater = new SettingsUpdater(4, booleanValue);
                SettingsActivity settingsActivity = this.activity;
                valueOf = Boolean.valueOf(SettingsActivity.saveSettings(settingsActivity, false, false, settingsUpdater, 3));
                // A refresh follows only a successful save that switched the setting on.
                if (((Boolean) valueOf).booleanValue() && booleanValue) {
                    settingsActivity.getApp3().settings().refresh();
                }
                break;
            case 1:
                SettingsUpdater settingsUpdater2 = new SettingsUpdater(3, booleanValue);
                SettingsActivity settingsActivity2 = this.activity;
                valueOf = Boolean.valueOf(SettingsActivity.saveSettings(settingsActivity2, false, false, settingsUpdater2, 3));
                // Here the refresh follows only a successful save that switched the setting off.
                if (((Boolean) valueOf).booleanValue() && !booleanValue) {
                    settingsActivity2.getApp3().settings().refresh();
                }
                break;
            case 2:
                SettingsUpdater settingsUpdater3 = new SettingsUpdater(5, booleanValue);
                SettingsActivity settingsActivity3 = this.activity;
                valueOf = Boolean.valueOf(SettingsActivity.saveSettings(settingsActivity3, false, false, settingsUpdater3, 3));
                break;
            case 3:
                SettingsUpdater settingsUpdater4 = new SettingsUpdater(1, booleanValue);
                SettingsActivity settingsActivity4 = this.activity;
                // Kind 3 and the default pass true and 1 as the third and last arguments, where
                // the other kinds pass false and 3.
                valueOf = Boolean.valueOf(SettingsActivity.saveSettings(settingsActivity4, false, true, settingsUpdater4, 1));
                break;
            default:
                SettingsUpdater settingsUpdater5 = new SettingsUpdater(2, booleanValue);
                SettingsActivity settingsActivity5 = this.activity;
                valueOf = Boolean.valueOf(SettingsActivity.saveSettings(settingsActivity5, false, true, settingsUpdater5, 1));
                break;
        }
        return valueOf;
    }

}
