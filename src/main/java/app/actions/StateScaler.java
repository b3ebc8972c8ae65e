package app.actions;

import app.chat.ChatConfig;
import app.chat.PowerSettings;
import kotlin.jvm.functions.Function1;
import dev.dalsavik.QuickControlsActivity;

/**
 * Callback that returns a copy of a ChatConfig whose power settings carry amount. kind is stored,
 * but it never changes the result.
 */
public final class StateScaler implements Function1 {
    // Selects which of the shared callbacks this instance runs.
    public final int kind;
    public final int amount;

    public StateScaler(int amount, int kind) {
        this.kind = kind;
        this.amount = amount;
    }

    @Override
    public final Object invoke(Object obj) {
        int i = this.kind;
        int i2 = this.amount;
        // Both branches are identical, so every kind yields the same copy. amount goes in as the
        // third PowerSettings.copy argument.
        switch (i) {
            case 0:
                ChatConfig chatConfig = (ChatConfig) obj;
                int i3 = QuickControlsActivity.DEFAULT_CODE;
                kotlin.jvm.internal.Intrinsics.checkNotNullParameter(chatConfig, "it");
                return chatConfig.withPower(PowerSettings.copy(chatConfig.power, 0, 0, i2, false, false, 27));
            default:
                ChatConfig chatConfig2 = (ChatConfig) obj;
                kotlin.jvm.internal.Intrinsics.checkNotNullParameter(chatConfig2, "it");
                return chatConfig2.withPower(PowerSettings.copy(chatConfig2.power, 0, 0, i2, false, false, 27));
        }
    }
}
