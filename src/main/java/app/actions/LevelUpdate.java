package app.actions;

import app.chat.ChatConfig;
import app.chat.PowerSettings;

import kotlin.jvm.functions.Function1;

/**
 * Config change for a level picked from a list: levels[index] becomes the radio sleep delay in
 * minutes (kind 0), the text size in sp (kind 1) or the screen timeout in seconds (kind 2).
 */
public final class LevelUpdate implements Function1 {
    public final int[] levels;
    public final int index;
    public final int kind;

    public LevelUpdate(int[] levels, int index, int kind) {
        this.levels = levels;
        this.index = index;
        this.kind = kind;
    }

    @Override
    public final Object invoke(Object value) {
        ChatConfig config = (ChatConfig) value;
        int level = this.levels[this.index];
        PowerSettings power = config.power;
        switch (this.kind) {
            case 0:
                // Only the idle minutes change (copy mask: every other field keeps its value).
                return config.withPower(PowerSettings.copy(power, level, 0, 0, false, false, 30));
            case 1:
                return config.withTextSize(level);
            default:
                return config.withPower(PowerSettings.copy(power, 0, level, 0, false, false, 29));
        }
    }
}
