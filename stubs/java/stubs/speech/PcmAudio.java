// Stand-in for an outside server: audio helpers of the speech stand-in (SpeechStubServer), which
// serves transcription, realtime transcription and speech. Reads WAV / 16-bit PCM clips to measure
// them and makes the tones the stand-in speaks.
package stubs.speech;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/** Measures clips (length in seconds, peak level 0..1) and makes audio whose length follows a text. */
public final class PcmAudio {
    private PcmAudio() {
    }

    /** What a clip holds: its length and its peak level (0..1). */
    public static final class Measure {
        public final double seconds;
        public final double peak;

        public Measure(double seconds, double peak) {
            this.seconds = seconds;
            this.peak = peak;
        }

        /** The transcript the stand-in hears, e.g. "heard 1.2 seconds at level 0.31". */
        public String transcript() {
            return String.format(Locale.ROOT, "heard %.1f seconds at level %.2f", seconds, peak);
        }
    }

    /** Measures 16-bit little-endian PCM. */
    public static Measure measurePcm16(byte[] pcm, int offset, int length, int sampleRate, int channels) {
        int samples = length / 2;
        int peak = 0;
        for (int i = 0; i < samples; i++) {
            int lo = pcm[offset + 2 * i] & 0xff;
            int hi = pcm[offset + 2 * i + 1];
            int value = Math.abs((hi << 8) | lo);
            peak = Math.max(peak, value);
        }
        double seconds = samples / (double) (Math.max(1, sampleRate) * Math.max(1, channels));
        return new Measure(seconds, Math.min(1.0, peak / 32768.0));
    }

    /**
     * Measures a WAV file (PCM 8/16-bit or 32-bit float); bytes that are not a RIFF/WAVE file are
     * taken as 16-bit mono PCM at defaultRate.
     */
    public static Measure measureWav(byte[] data, int defaultRate) {
        if (data.length < 12 || !new String(data, 0, 4, StandardCharsets.US_ASCII).equals("RIFF")
                || !new String(data, 8, 4, StandardCharsets.US_ASCII).equals("WAVE")) {
            return measurePcm16(data, 0, data.length - data.length % 2, defaultRate, 1);
        }
        ByteBuffer buffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        int format = 1;
        int channels = 1;
        int rate = defaultRate;
        int bits = 16;
        int offset = 12;
        while (offset + 8 <= data.length) {
            String id = new String(data, offset, 4, StandardCharsets.US_ASCII);
            int size = buffer.getInt(offset + 4);
            int start = offset + 8;
            if (size < 0 || start + size > data.length || (size == 0 && id.equals("data"))) {
                // A streamed file may leave its sizes unset: the data runs to the end.
                size = data.length - start;
            }
            if (id.equals("fmt ") && size >= 16) {
                format = buffer.getShort(start) & 0xffff;
                channels = buffer.getShort(start + 2) & 0xffff;
                rate = buffer.getInt(start + 4);
                bits = buffer.getShort(start + 14) & 0xffff;
            } else if (id.equals("data")) {
                if (format == 3 && bits == 32) {
                    int samples = size / 4;
                    double peak = 0;
                    for (int i = 0; i < samples; i++) {
                        peak = Math.max(peak, Math.abs(buffer.getFloat(start + 4 * i)));
                    }
                    return new Measure(samples / (double) (Math.max(1, rate) * Math.max(1, channels)), Math.min(1.0, peak));
                }
                if (bits == 8) {
                    int peak = 0;
                    for (int i = 0; i < size; i++) {
                        peak = Math.max(peak, Math.abs((data[start + i] & 0xff) - 128));
                    }
                    return new Measure(size / (double) (Math.max(1, rate) * Math.max(1, channels)), Math.min(1.0, peak / 128.0));
                }
                return measurePcm16(data, start, size - size % 2, rate, channels);
            }
            offset = start + size + (size & 1);
        }
        return new Measure(0, 0);
    }

    /**
     * 16-bit mono PCM for a text: 60 ms per character (divided by speed), a tone whose pitch
     * follows the character, silence for spaces. At least one character's time.
     */
    public static byte[] speak(String text, int sampleRate, double speed) {
        double perChar = 0.060 / (speed > 0 ? speed : 1.0);
        int perCharSamples = Math.max(1, (int) Math.round(perChar * sampleRate));
        String chars = text.isEmpty() ? " " : text;
        ByteArrayOutputStream out = new ByteArrayOutputStream(chars.length() * perCharSamples * 2);
        for (int c = 0; c < chars.length(); c++) {
            char ch = chars.charAt(c);
            double frequency = 200.0 + (ch % 32) * 15.0;
            boolean silent = Character.isWhitespace(ch);
            for (int i = 0; i < perCharSamples; i++) {
                double envelope = Math.min(1.0, Math.min(i, perCharSamples - i) / (0.005 * sampleRate));
                short value = silent ? 0 : (short) (0.3 * 32767 * envelope * Math.sin(2 * Math.PI * frequency * i / sampleRate));
                out.write(value & 0xff);
                out.write((value >> 8) & 0xff);
            }
        }
        return out.toByteArray();
    }

    /** Wraps 16-bit mono PCM in a 44-byte RIFF/WAVE header. */
    public static byte[] wav(byte[] pcm, int sampleRate) {
        ByteBuffer header = ByteBuffer.allocate(44 + pcm.length).order(ByteOrder.LITTLE_ENDIAN);
        header.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + pcm.length).put("WAVE".getBytes(StandardCharsets.US_ASCII));
        header.put("fmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(sampleRate).putInt(sampleRate * 2).putShort((short) 2).putShort((short) 16);
        header.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(pcm.length).put(pcm);
        return header.array();
    }
}
