/*
 * Runs the action for one settings row, with kind choosing the action. Most rows switch
 * SettingsActivity to a sub-screen, start another activity in the app, open a platform settings
 * page, or show a dialog. The power rows sleep the screen at once, or pass a bound reboot or
 * power-off reference to a confirm dialog. The choice rows build option labels from a value array
 * and give the labels to showChoiceDialog, with a PowerDisplayFunction holding the activity, the
 * same array and a kind. One row reloads the stored settings and reports the result. Every branch
 * returns Unit.
 */
package app.actions;

import android.app.AlertDialog;
import android.content.Intent;

import actions.Screen;
import kotlin.Unit;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.functions.Function0;
import app.store.AppStore;
import app.actions.FailureHandler;
import dev.dalsavik.QuickControlsActivity;
import dev.dalsavik.SettingsActivity;
import dev.dalsavik.hermes.HermesActivity;
import dev.dalsavik.update.UpdateActivity;
import dev.dalsavik.workspace.HubSettingsActivity;
import dev.dalsavik.workspace.WorkspaceActivity;
import system.PowerStateDispatcher;
import system.WakeLockController;

import java.util.ArrayList;

public final class SettingsRowAction implements Function0 {
    public final int kind;
    public final SettingsActivity activity;

    public SettingsRowAction(SettingsActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                // Kinds 0, 1, 3, 4, 6 and the default stay inside SettingsActivity by switching
                // its screen; the default goes to the display screen.
                this.activity.navigate(Screen.SOUNDS);
                return Unit.INSTANCE;
            case 1:
                this.activity.navigate(Screen.POWER);
                return Unit.INSTANCE;
            case 2:
                SettingsActivity settingsActivity = this.activity;
                // Explicit intents name a class of this app and use the activity as the Context.
                settingsActivity.startActivity(new Intent(settingsActivity, HermesActivity.class));
                return Unit.INSTANCE;
            case 3:
                this.activity.navigate(Screen.CONNECTION);
                return Unit.INSTANCE;
            case 4:
                this.activity.navigate(Screen.SPEECH);
                return Unit.INSTANCE;
            case 5:
                SettingsActivity settingsActivity2 = this.activity;
                // Kind 20 opens this same screen, just as kinds 13, 14 and 23 each open quick
                // controls.
                settingsActivity2.startActivity(new Intent(settingsActivity2, HubSettingsActivity.class));
                return Unit.INSTANCE;
            case 6:
                this.activity.navigate(Screen.SYSTEM);
                return Unit.INSTANCE;
            case 7:
                SettingsActivity settingsActivity3 = this.activity;
                settingsActivity3.startActivity(new Intent(settingsActivity3, UpdateActivity.class));
                return Unit.INSTANCE;
            case 8:
                SettingsActivity settingsActivity4 = this.activity;
                // The battery summary is read once when the dialog is built, so it does not update
                // while the dialog is open; the Close button has no listener and only dismisses
                // the dialog.
                AlertDialog.Builder positiveButton = new AlertDialog.Builder(settingsActivity4).setTitle("Battery record").setMessage(settingsActivity4.getApp().getBattery().summary()).setPositiveButton("Close", null);
                Intrinsics.checkNotNullExpressionValue(positiveButton, "setPositiveButton(...)");
                settingsActivity4.showDialog(positiveButton);
                return Unit.INSTANCE;
            case 9:
                // Kinds 9, 17 and 18 differ only in the platform settings action string passed to
                // startSystemSettings.
                this.activity.startSystemSettings("android.settings.SETTINGS");
                return Unit.INSTANCE;
            case 10:
                WakeLockController wakeLock = this.activity.getApp().getScreen();
                // This is the same screen-sleep path as the quick controls button: a
                // FailureHandler of kind 16 wraps the controller and goes to its sleepScreen
                // function.
                FailureHandler failureHandler = new FailureHandler(16, wakeLock);
                wakeLock.sleepScreen.invoke(failureHandler);
                return Unit.INSTANCE;
            case 11:
                SettingsActivity settingsActivity5 = this.activity;
                PowerStateDispatcher powerStateDispatcher = PowerStateDispatcher.INSTANCE;
                // reboot is not called here; a BoundCallback bound to the dispatcher's reboot
                // method is handed to the confirm dialog instead.
                settingsActivity5.showConfirmDialog("Restart device?", "Restart", new BoundCallback(0, powerStateDispatcher, PowerStateDispatcher.class, "reboot", "reboot()V", 0, 1));
                return Unit.INSTANCE;
            case 12:
                SettingsActivity settingsActivity6 = this.activity;
                PowerStateDispatcher powerStateDispatcher2 = PowerStateDispatcher.INSTANCE;
                // Same pattern as the restart row, with powerOff bound in place of reboot.
                settingsActivity6.showConfirmDialog("Power off device?", "Power off", new BoundCallback(0, powerStateDispatcher2, PowerStateDispatcher.class, "powerOff", "powerOff()V", 0, 2));
                return Unit.INSTANCE;
            case 13:
                SettingsActivity settingsActivity7 = this.activity;
                settingsActivity7.startActivity(new Intent(settingsActivity7, QuickControlsActivity.class));
                return Unit.INSTANCE;
            case 14:
                SettingsActivity settingsActivity8 = this.activity;
                settingsActivity8.startActivity(new Intent(settingsActivity8, QuickControlsActivity.class));
                return Unit.INSTANCE;
            case 15:
                // Labels are built from the same array later given to PowerDisplayFunction, so
                // index i of the list matches iArr[i]; the second option reads "17 sp" and pairs
                // with 17.
                ArrayList array = new ArrayList(4);
                int[] iArr = {15, 17, 20, 23};
                for (int i17 = 0; i17 < 4; i17++) {
                    array.add(iArr[i17] + " sp");
                }
                SettingsActivity settingsActivity9 = this.activity;
                settingsActivity9.showChoiceDialog("Text size", (String[]) array.toArray(new String[0]), new PowerDisplayFunction(settingsActivity9, iArr, 1));
                return Unit.INSTANCE;
            case 16:
                ArrayList array2 = new ArrayList(5);
                // Choosing "30 seconds" is index 2 of both the labels and iArr2.
                int[] iArr2 = {10, 15, 30, 60, 120};
                for (int i19 = 0; i19 < 5; i19++) {
                    array2.add(iArr2[i19] + " seconds");
                }
                SettingsActivity settingsActivity10 = this.activity;
                settingsActivity10.showChoiceDialog("Screen timeout", (String[]) array2.toArray(new String[0]), new PowerDisplayFunction(settingsActivity10, iArr2, 2));
                return Unit.INSTANCE;
            case 17:
                this.activity.startSystemSettings("android.settings.ACCESSIBILITY_SETTINGS");
                return Unit.INSTANCE;
            case 18:
                this.activity.startSystemSettings("android.settings.WIFI_SETTINGS");
                return Unit.INSTANCE;
            case 19:
                SettingsActivity settingsActivity11 = this.activity;
                // These labels are written by hand, so they must keep the same order and count as
                // the values {1, 3, 5, 10}.
                settingsActivity11.showChoiceDialog("Radio sleep delay", new String[]{"1 minute", "3 minutes", "5 minutes", "10 minutes"}, new PowerDisplayFunction(settingsActivity11, new int[]{1, 3, 5, 10}, 0));
                return Unit.INSTANCE;
            case 20:
                SettingsActivity settingsActivity12 = this.activity;
                settingsActivity12.startActivity(new Intent(settingsActivity12, HubSettingsActivity.class));
                return Unit.INSTANCE;
            case 21:
                SettingsActivity settingsActivity13 = this.activity;
                Intrinsics.checkNotNullParameter(settingsActivity13, "context");
                // Unlike a plain start of WorkspaceActivity, this intent carries one boolean extra
                // set to true.
                Intent putExtra = new Intent(settingsActivity13, WorkspaceActivity.class).putExtra("dev.dalsavik.workspace.PROMPTS", true);
                Intrinsics.checkNotNullExpressionValue(putExtra, "putExtra(...)");
                settingsActivity13.startActivity(putExtra);
                return Unit.INSTANCE;
            case 22:
                SettingsActivity settingsActivity14 = this.activity;
                AppStore appStore = settingsActivity14.getApp().getStore();
                boolean active;
                // The saved settings are read again and published; a file that cannot be read
                // leaves the current settings and reports its error.
                synchronized (appStore) {
                    appStore.reload();
                    // The error is read under the same lock as reload, so the result checked is
                    // this reload's, as long as other reloads also lock the store.
                    active = appStore.getError() == null;
                }
                if (active) {
                    // On success the settings index screen is shown.
                    settingsActivity14.navigate(Screen.INDEX);
                } else {
                    // The error is read again outside the lock and may have changed to null in
                    // between; the empty-string fallback keeps showToast from getting null.
                    String errorMessage = settingsActivity14.getApp().getStore().getError();
                    if (errorMessage == null) {
                        errorMessage = "";
                    }
                    settingsActivity14.showToast(errorMessage);
                }
                return Unit.INSTANCE;
            case 23:
                SettingsActivity settingsActivity15 = this.activity;
                settingsActivity15.startActivity(new Intent(settingsActivity15, QuickControlsActivity.class));
                return Unit.INSTANCE;
            default:
                this.activity.navigate(Screen.DISPLAY);
                return Unit.INSTANCE;
        }
    }
}
