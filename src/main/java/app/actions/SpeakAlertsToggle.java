package app.actions;

import app.drawer.StatusSheet;
import app.relay.HerdrConnection;

import dev.dalsavik.QuickControlsActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * Flips the "speak_alerts" preference. Kind 0 expects target to be a QuickControlsActivity, any
 * other kind a StatusSheet; a different type fails the cast.
 */
public final class SpeakAlertsToggle implements Function0 {
    // Selects which action this instance performs.
    public final int kind;
    public final boolean voiceReady;
    public final Object target;

    public SpeakAlertsToggle(int i, Object obj, boolean z) {
        this.kind = i;
        this.voiceReady = z;
        this.target = obj;
    }

    @Override
    public final Object invoke() {
        Unit unit = Unit.INSTANCE;
        Object obj = this.target;
        boolean z = this.voiceReady;
        switch (this.kind) {
            case 0:
                QuickControlsActivity quickControlsActivity = (QuickControlsActivity) obj;
                // Without a ready voice the preference is left unchanged and only a toast is
                // shown.
                if (z) {
                    HerdrConnection connection = quickControlsActivity.getApp().getHerdrConnection();
                    boolean enabled = !quickControlsActivity.getApp().getHerdrConnection().isSpeakAlerts();
                    // apply() updates the in-memory preferences at once and writes to disk later,
                    // so preference reads during the refresh below see the new value.
                    connection.prefs.edit().putBoolean("speak_alerts", enabled).apply();
                    quickControlsActivity.refreshControls();
                } else {
                    quickControlsActivity.showToast("Set up a speech voice in Settings first");
                }
                return unit;
            default:
                StatusSheet statusSheet = (StatusSheet) obj;
                if (z) {
                    HerdrConnection connection2 = ((dev.dalsavik.App) statusSheet.getContainer().getContext().getApplicationContext()).getHerdrConnection();
                    boolean enabled2 = !connection2.isSpeakAlerts();
                    connection2.prefs.edit().putBoolean("speak_alerts", enabled2).apply();
                    statusSheet.buildSheet();
                } else {
                    android.widget.Toast.makeText(statusSheet.getContainer().getContext(), "Set up a voice in Settings first", android.widget.Toast.LENGTH_SHORT).show();
                }
                return unit;
        }
    }
}
