// Stand-in for a device: the microphone. Under Robolectric every AudioRecord reads from Robolectric's
// audio shadow; this feeds it a 440 Hz tone at a chosen peak level (0 is silence), delivered at the
// recorder's own sample rate in real time (a read waits until that much audio has "been spoken").
// Only for tests and the start runner.
package stubs.mic;

import android.media.AudioRecord;

import org.robolectric.shadows.ShadowAudioRecord;

/** Install with {@link #speak(float)}; {@link #off()} gives the shadow's default source back. */
public final class ToneMicrophone implements ShadowAudioRecord.AudioRecordSource {
    private final float level;
    private final int rate;
    private long started;
    private long delivered;

    private ToneMicrophone(float level, int rate) {
        this.level = level;
        this.rate = rate;
    }

    /** From now on, each new recorder hears the tone at peak level (0..1). */
    public static void speak(float level) {
        ShadowAudioRecord.setSourceProvider(record -> new ToneMicrophone(level, record.getSampleRate()));
    }

    /** Back to the shadow's default (endless silence, not paced). */
    public static void off() {
        ShadowAudioRecord.clearSource();
    }

    /** Waits until size more samples are due, then returns the index of the first of them. */
    private synchronized long due(int size) {
        long now = System.nanoTime();
        if (started == 0) {
            started = now;
        }
        long ready = (now - started) * rate / 1_000_000_000L;
        long wanted = delivered + size;
        if (wanted > ready) {
            try {
                Thread.sleep((wanted - ready) * 1000L / rate + 1);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        long first = delivered;
        delivered = wanted;
        return first;
    }

    private short sample(long index) {
        return (short) Math.round(Math.sin(2 * Math.PI * 440 * index / rate) * level * 32767);
    }

    @Override
    public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
        long first = due(sizeInShorts);
        for (int i = 0; i < sizeInShorts; i++) {
            audioData[offsetInShorts + i] = sample(first + i);
        }
        return sizeInShorts;
    }

    @Override
    public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
        int count = sizeInBytes / 2;
        long first = due(count);
        for (int i = 0; i < count; i++) {
            short s = sample(first + i);
            audioData[offsetInBytes + 2 * i] = (byte) s;
            audioData[offsetInBytes + 2 * i + 1] = (byte) (s >> 8);
        }
        return count * 2;
    }
}
