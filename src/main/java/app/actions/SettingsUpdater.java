package app.actions;

import app.chat.ChatConfig;
import app.chat.PowerSettings;
import app.chat.SpeechSettings;
import functions.Callback;

// Copies a ChatConfig with one setting replaced; the last argument of each copy selects the defaulted fields.
public final class SettingsUpdater implements Callback {
    public final int kind;
    public final boolean value;

    public SettingsUpdater(int kind, boolean value) {
        this.kind = kind;
        this.value = value;
    }

    @Override
    public final Object invoke(Object input) {
        // Kinds 0 and 4 build identical copies; both set the same boolean field to value.
        int kind = this.kind;
        boolean enabled = this.value;
        switch (kind) {
            case 0:
                ChatConfig config = (ChatConfig) input;
                return ChatConfig.copy(config, null, null, null, null, false, null, null, null, false, enabled, 0, 122879);
            case 1:
                ChatConfig config2 = (ChatConfig) input;
                PowerSettings power = config2.power;
                int wifiIdleMinutes = power.wifiIdleMinutes;
                Integer positiveMinutes = Integer.valueOf(wifiIdleMinutes);
                // A non-positive idle time falls back to 3 minutes, e.g. 0 or -2 becomes 3, while
                // 5 stays 5.
                if (wifiIdleMinutes <= 0) {
                    positiveMinutes = null;
                }
                int minutes = positiveMinutes != null ? positiveMinutes.intValue() : 3;
                return ChatConfig.copy(config2, null, null, null, null, false, null, PowerSettings.copy(power, minutes, 0, 0, false, enabled, 14), null, false, false, 0, 130047);
            case 2:
                ChatConfig config3 = (ChatConfig) input;
                // Only the flag position and mask differ from kind 1; this copy does not
                // substitute idle minutes.
                PowerSettings powerSettings = PowerSettings.copy(config3.power, 0, 0, 0, enabled, false, 23);
                return ChatConfig.copy(config3, null, null, null, null, false, null, powerSettings, null, false, false, 0, 130047);
            case 3:
                ChatConfig config4 = (ChatConfig) input;
                SpeechSettings speech = SpeechSettings.copy(config4.speech, enabled, null, null, 62);
                return ChatConfig.copy(config4, null, null, null, null, false, speech, null, null, false, false, 0, 130559);
            case 4:
                ChatConfig config5 = (ChatConfig) input;
                return ChatConfig.copy(config5, null, null, null, null, false, null, null, null, false, enabled, 0, 122879);
            default:
                ChatConfig config6 = (ChatConfig) input;
                return ChatConfig.copy(config6, null, null, null, null, false, null, null, null, enabled, false, 0, 126975);
        }
    }
}
