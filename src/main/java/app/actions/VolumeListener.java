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

    public VolumeListener(AudioManager audioManager, int i) {
        this.kind = i;
        this.audioManager = audioManager;
    }

    @Override
    public final Object invoke(Object obj) {
        Unit unit = Unit.INSTANCE;
        AudioManager audioManager = this.audioManager;
        int i = this.kind;
        Integer num = (Integer) obj;
        switch (i) {
            case 0:
                int intValue = num.intValue();
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, intValue, 0);
                break;
            default:
                int intValue2 = num.intValue();
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, intValue2, 0);
                break;
        }
        return unit;
    }
}
