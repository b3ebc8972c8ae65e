/*
 * Wraps one herd-screen button as an object that can be called as a Kotlin function or posted as a
 * Runnable. Both paths run the same switch on kind against the shared HerdActivity. Most kinds
 * either start another screen, or change a field of the activity and then call refresh so the
 * change shows.
 */
package app.drawer;

import android.content.Intent;

import dev.dalsavik.herdr.ui.DelegateActivity;
import dev.dalsavik.herdr.ui.HerdActivity;
import dev.dalsavik.herdr.ui.HerdListActivity;
import dev.dalsavik.herdr.ui.MenuActivity;
import dev.dalsavik.herdr.ui.SetupActivity;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * Buttons of the herd screen: 0 new task, 1 hosts list, 2 reconnect a down host, 3 build the view
 * kit, 4 leave host mode, 5 menu, 6 pair a host, 7 try the bridge again, 8 show the last known herd,
 * 9 dismiss the low-battery warning, 10 stop staying connected on battery.
 */
public final class HerdAction implements Function0<Object>, Runnable {
    private final HerdActivity activity;
    private final int kind;

    public HerdAction(HerdActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public void run() {
        // Discards invoke's return value, so kind 3's ViewFactory can be had only through invoke.
        invoke();
    }

    @Override
    public Object invoke() {
        switch (kind) {
            case 0:
                activity.startActivity(new Intent(activity, DelegateActivity.class));
                break;
            case 1:
                activity.startActivity(new Intent(activity, HerdListActivity.class));
                break;
            case 2:
            case 7:
                // Kinds 2 and 7 share this path, and lastRenderKey is reset before the refresh
                // that follows the reconnect.
                activity.getSessionState().reconnect();
                activity.lastRenderKey = "";
                activity.refresh();
                break;
            case 3:
                // The only kind whose result is not Unit.
                return new ViewFactory(activity);
            case 4:
                // Leaving host mode clears the selection and reopens the hosts list for the next
                // render.
                activity.selectedHost = null;
                activity.hostsExpanded = true;
                activity.refresh();
                break;
            case 5:
                activity.startActivity(new Intent(activity, MenuActivity.class));
                break;
            case 6:
                // Marks setup as seen before opening the pairing screen. apply() writes
                // asynchronously, so the flag holds in memory at once and reaches disk later.
                activity.getSharedPreferences("herdr", android.content.Context.MODE_PRIVATE).edit().putBoolean("setup_seen", true).apply();
                activity.startActivity(new Intent(activity, SetupActivity.class));
                break;
            case 8:
                activity.showLastKnown = true;
                activity.refresh();
                break;
            case 9:
                activity.batteryWarningDismissed = true;
                activity.refresh();
                break;
            default:
                // Kind 10 and any number not listed above both land here. This also sets the
                // dismissed flag, as kind 9 does.
                activity.getSessionState().setConnectedOnBattery(false);
                activity.batteryWarningDismissed = true;
                activity.refresh();
                break;
        }
        return Unit.INSTANCE;
    }
}
