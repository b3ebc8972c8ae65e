/*
 * Updates one boolean setting in a ChatConfig, as a function passed to a config update: kind picks
 * the setting and value is its new state.
 */
package app.actions;

import app.chat.ChatConfig;
import app.chat.PowerSettings;
import app.chat.SpeechConfig;
import kotlin.jvm.functions.Function1;

// Copies a ChatConfig with one setting replaced; the last argument of each copy selects the defaulted fields.
public final class SettingsUpdater implements Function1 {
    public final int kind;
    public final boolean value;

    public SettingsUpdater(int kind, boolean value) {
        this.kind = kind;
        this.value = value;
    }

    @Override
    public final Object invoke(Object input) {
        int kind = this.kind;
        boolean enabled = this.value;
        switch (kind) {
            case 0:
                ChatConfig config = (ChatConfig) input;
                // Kinds 0 and 4 both set quiet mode.
                return config.withQuietMode(enabled);
            case 1:
                ChatConfig config2 = (ChatConfig) input;
                PowerSettings power = config2.power;
                int wifiIdleMinutes = power.wifiIdleMinutes;
                Integer positiveMinutes = Integer.valueOf(wifiIdleMinutes);
                // A positive Wi-Fi idle timeout is kept; zero or negative becomes 3 minutes.
                // Example: 0 gives 3, 10 stays 10.
                if (wifiIdleMinutes <= 0) {
                    positiveMinutes = null;
                }
                int minutes = positiveMinutes != null ? positiveMinutes.intValue() : 3;
                // Writes those minutes back together with the flag.
                return config2.withPower(PowerSettings.copy(power, minutes, 0, 0, false, enabled, 14));
            case 2:
                ChatConfig config3 = (ChatConfig) input;
                // Here the flag is the fourth copy argument rather than the fifth.
                PowerSettings powerSettings = PowerSettings.copy(config3.power, 0, 0, 0, enabled, false, 23);
                return config3.withPower(powerSettings);
            case 3:
                ChatConfig config4 = (ChatConfig) input;
                // Only enabled changes; server and voice are passed through from the current
                // speech config.
                SpeechConfig speech = config4.speech.copy(enabled, config4.speech.server, config4.speech.voice);
                return config4.withSpeech(speech);
            case 4:
                ChatConfig config5 = (ChatConfig) input;
                return config5.withQuietMode(enabled);
            default:
                // Kind 5 and any other value set whether words are shown.
                ChatConfig config6 = (ChatConfig) input;
                return config6.withShowWords(enabled);
        }
    }
}
