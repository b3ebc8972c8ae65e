/*
 * A Function0 that performs one navigation step from the quick controls screen, chosen by action.
 * It can build a ViewFactory, open the system Wi-Fi settings, open one of two settings screens of
 * the app, or launch a fixed external package. Only kind 0 returns something other than Unit, the
 * new ViewFactory, so callers of that kind use the result.
 */
package app.actions;

import android.content.Intent;

import kotlin.jvm.functions.Function0;
import app.drawer.ViewFactory;
import dev.dalsavik.QuickControlsActivity;
import dev.dalsavik.SettingsActivity;
import dev.dalsavik.herdr.ui.HerdrSettingsActivity;

public final class NavigationAction implements Function0 {
    public final int action;
    public final QuickControlsActivity activity;

    public NavigationAction(QuickControlsActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final Object invoke() {
        kotlin.Unit unit = kotlin.Unit.INSTANCE;
        QuickControlsActivity quickControlsActivity = this.activity;
        switch (this.action) {
            case 0:
                return new ViewFactory(quickControlsActivity);
            case 1:
                boolean failed = false;
                // Any Throwable from startActivity, for example when no activity handles the Wi-Fi
                // settings action, becomes a short message instead of propagating to the caller.
                try {
                    quickControlsActivity.startActivity(new Intent("android.settings.WIFI_SETTINGS"));
                } catch (Throwable th) {
                    failed = true;
                }
                if (failed) {
                    quickControlsActivity.showMessage("Wi-Fi settings unavailable");
                }
                return unit;
            case 2:
                quickControlsActivity.startActivity(new Intent(quickControlsActivity, SettingsActivity.class));
                return unit;
            case 3:
                quickControlsActivity.startActivity(new Intent(quickControlsActivity, HerdrSettingsActivity.class));
                return unit;
            default:
                // getLaunchIntentForPackage returns null when the package is not installed or has
                // no launcher entry; then nothing starts and no message is shown.
                Intent launchIntentForPackage = quickControlsActivity.getPackageManager().getLaunchIntentForPackage("com.tailscale.ipn");
                if (launchIntentForPackage != null) {
                    quickControlsActivity.startActivity(launchIntentForPackage);
                }
                return unit;
        }
    }
}
