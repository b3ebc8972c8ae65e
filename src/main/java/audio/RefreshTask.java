/*
 * Plays one tone on the music stream, blocking the caller until it has sounded, then releases the
 * generator; if the generator cannot be created, nothing plays.
 */
package audio;

import android.media.AudioManager;
import android.media.ToneGenerator;

/** Plays a short earcon: a ToneGenerator tone (e.g. 24, TONE_PROP_BEEP) for durationMs. */
public final class RefreshTask implements Runnable {
    public final int tone;
    public final int durationMs;

    public RefreshTask(int tone, int durationMs) {
        this.tone = tone;
        this.durationMs = durationMs;
    }

    @Override
    public void run() {
        ToneGenerator generator;
        try {
            generator = new ToneGenerator(AudioManager.STREAM_MUSIC, 60);
        } catch (RuntimeException e) {
            return;
        }
        try {
            generator.startTone(tone, durationMs);
            // startTone returns at once; sleeping 40 ms past the tone keeps the generator from
            // being released mid-tone.
            Thread.sleep(durationMs + 40L);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            generator.release();
        }
    }
}
