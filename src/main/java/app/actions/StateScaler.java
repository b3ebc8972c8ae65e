package app.actions;

import app.chat.ChatConfig;
import app.chat.PowerSettings;
import app.core.Callback;
import dev.dalsavik.QuickControlsActivity;

/**
 * Callback that returns a copy of a ChatConfig whose power settings carry amount. kind is stored,
 * but it never changes the result.
 */
public final class StateScaler implements Callback {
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
                M.l_2.e(chatConfig, "it");
                return ChatConfig.copy(chatConfig, null, null, null, null, false, null, PowerSettings.copy(chatConfig.power, 0, 0, i2, false, false, 27), null, false, false, 0, 130047);
            default:
                ChatConfig chatConfig2 = (ChatConfig) obj;
                M.l_2.e(chatConfig2, "it");
                return ChatConfig.copy(chatConfig2, null, null, null, null, false, null, PowerSettings.copy(chatConfig2.power, 0, 0, i2, false, false, 27), null, false, false, 0, 130047);
        }
    }
}
