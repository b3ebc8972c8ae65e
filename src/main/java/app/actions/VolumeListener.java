package app.actions;

import android.media.AudioManager;


import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * Both kinds do the same thing. Flags 0 show no volume UI and play no sound. The value is passed
 * unchanged, so it must be within the stream's range.
 */
public final class VolumeListener implements Function1 {
    // Selects which action this instance performs.
    public final int kind;
    public final AudioManager audioManager;

    public VolumeListener(AudioManager audioManager, int kind) {
        this.kind = kind;
        this.audioManager = audioManager;
    }

    @Override
    public final Object invoke(Object value) {
        Unit unit = Unit.INSTANCE;
        AudioManager audioManager = this.audioManager;
        int kind = this.kind;
        Integer volume = (Integer) value;
        switch (kind) {
            case 0:
                int level = volume.intValue();
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, level, 0);
                break;
            default:
                int newLevel = volume.intValue();
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, newLevel, 0);
                break;
        }
        return unit;
    }
}
