package app.actions;

import android.media.AudioManager;


import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * Both kinds do the same thing. Stream 3 is STREAM_MUSIC, and flags 0 show no volume UI and play
 * no sound. The value is passed unchanged, so it must be within the stream's range.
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
                audioManager.setStreamVolume(3, intValue, 0);
                break;
            default:
                int intValue2 = num.intValue();
                audioManager.setStreamVolume(3, intValue2, 0);
                break;
        }
        return unit;
    }
}
