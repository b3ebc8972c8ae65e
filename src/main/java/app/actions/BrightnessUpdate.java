package app.actions;

import app.chat.ChatConfig;
import app.chat.PowerSettings;
import kotlin.jvm.functions.Function1;

/**
 * Callback that returns a copy of a ChatConfig whose power settings carry brightness. kind is stored,
 * but it never changes the result.
 */
public final class BrightnessUpdate implements Function1 {
    // Selects which of the shared callbacks this instance runs.
    public final int kind;
    public final int brightness;

    public BrightnessUpdate(int brightness, int kind) {
        this.kind = kind;
        this.brightness = brightness;
    }

    @Override
    public final Object invoke(Object value) {
        int kind = this.kind;
        int brightness = this.brightness;
        // Both branches are identical, so every kind yields the same copy.
        switch (kind) {
            case 0:
                ChatConfig config = (ChatConfig) value;
                kotlin.jvm.internal.Intrinsics.checkNotNullParameter(config, "it");
                return config.withPower(PowerSettings.copy(config.power, 0, 0, brightness, false, false, 27));
            default:
                ChatConfig current = (ChatConfig) value;
                kotlin.jvm.internal.Intrinsics.checkNotNullParameter(current, "it");
                return current.withPower(PowerSettings.copy(current.power, 0, 0, brightness, false, false, 27));
        }
    }
}
