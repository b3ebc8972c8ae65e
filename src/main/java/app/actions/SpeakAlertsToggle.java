/*
 * Toggles spoken alerts from either the quick controls screen (kind 0) or the status sheet (any
 * other kind). When voiceReady is true, it flips the "speak_alerts" preference on the app's
 * HerdrConnection and rebuilds that UI so it shows the new state. Otherwise it shows a toast
 * asking for a voice to be set up first. voiceReady is fixed when the toggle is created, so a
 * voice set up later is not seen by this instance.
 */
package app.actions;

import app.drawer.StatusSheet;
import app.relay.HerdrConnection;

import dev.dalsavik.QuickControlsActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class SpeakAlertsToggle implements Function0 {
    // Selects which action this instance performs.
    public final int kind;
    public final boolean voiceReady;
    public final Object target;

    public SpeakAlertsToggle(int kind, Object target, boolean voiceReady) {
        this.kind = kind;
        this.voiceReady = voiceReady;
        this.target = target;
    }

    @Override
    public final Object invoke() {
        Unit unit = Unit.INSTANCE;
        Object target = this.target;
        boolean voiceReady = this.voiceReady;
        switch (this.kind) {
            case 0:
                QuickControlsActivity quickControlsActivity = (QuickControlsActivity) target;
                if (voiceReady) {
                    HerdrConnection connection = quickControlsActivity.getApp().getHerdrConnection();
                    // The new value is the negation of the setting read just before the write, so
                    // each call flips it.
                    boolean enabled = !quickControlsActivity.getApp().getHerdrConnection().isSpeakAlerts();
                    // SharedPreferences.apply updates the in-memory values at once, so
                    // refreshControls on the next line already sees the new setting.
                    connection.prefs.edit().putBoolean("speak_alerts", enabled).apply();
                    quickControlsActivity.refreshControls();
                } else {
                    quickControlsActivity.showToast("Set up a speech voice in Settings first");
                }
                return unit;
            default:
                StatusSheet statusSheet = (StatusSheet) target;
                if (voiceReady) {
                    // The sheet holds no App reference, so the App is reached through its
                    // container's application context, which this cast requires to be an App.
                    HerdrConnection sheetConnection = ((dev.dalsavik.App) statusSheet.getContainer().getContext().getApplicationContext()).getHerdrConnection();
                    boolean sheetEnabled = !sheetConnection.isSpeakAlerts();
                    sheetConnection.prefs.edit().putBoolean("speak_alerts", sheetEnabled).apply();
                    statusSheet.buildSheet();
                } else {
                    // The toast uses the sheet container's context, because the status sheet is
                    // not an activity with its own showToast.
                    android.widget.Toast.makeText(statusSheet.getContainer().getContext(), "Set up a voice in Settings first", android.widget.Toast.LENGTH_SHORT).show();
                }
                return unit;
        }
    }
}
