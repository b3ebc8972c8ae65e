package media;

/**
 * Settings of a clip recording. The Workspace screen passes 15; it is read as the AAC bit rate in
 * kbit/s steps of 1000 (15 kbit/s mono speech at 16 kHz), with the clip capped at two minutes.
 */
public final class RecorderConfig {
    public final int bitRateKbps;
    public final int sampleRate;
    public final long maxDurationMs;

    public RecorderConfig(int bitRateKbps) {
        this(bitRateKbps, 16000, 120_000L);
    }

    public RecorderConfig(int bitRateKbps, int sampleRate, long maxDurationMs) {
        this.bitRateKbps = bitRateKbps;
        this.sampleRate = sampleRate;
        this.maxDurationMs = maxDurationMs;
    }
}
