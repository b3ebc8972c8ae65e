/*
 * Records 16 kHz mono 16-bit PCM from the voice recognition source into a WAV file. start writes a
 * 44-byte placeholder and launches a pump thread. The thread reads 100 ms blocks, writes them
 * little-endian and tallies the sample count and peak under the object lock. stop and cancel both
 * go through halt, which ends and joins the thread; only then does stop patch the header with the
 * final count. Recording ends by itself after maxDurationMs.
 */
package audio;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.UUID;

import kotlin.jvm.functions.Function1;

import media.RecorderConfig;

/**
 * Records one clip from the microphone into a 16-bit mono WAV file in {@code dir}, on its own
 * thread. {@link #start} opens the microphone; {@link #stop} ends the clip and returns it (null
 * when nothing was recorded); {@link #cancel} ends it and deletes the file. The optional listener
 * is told when the recording breaks off (with the exception).
 */
public final class ClipRecorder {
    /**
     * Every size is derived from this rate: a 1600-sample read block (100 ms) and 32000 bytes per
     * second of audio.
     */
    public static final int SAMPLE_RATE = 16000;
    public final File dir;
    /**
     * Called on the recorder thread with the exception that ended the pump.
     */
    public final Function1 listener;
    public final long maxDurationMs;
    /**
     * Written by callers and read by the pump thread, so it is volatile.
     */
    private volatile boolean running;
    private AudioRecord recorder;
    private Thread thread;
    private File file;
    /**
     * samples and peak are updated by pump and read by stop, both under the object lock.
     */
    private long samples;
    private float peak;

    public ClipRecorder(File dir, Function1 listener) {
        this.dir = dir;
        this.listener = listener;
        this.maxDurationMs = 120_000L;
    }

    public ClipRecorder(File dir, RecorderConfig config) {
        this.dir = dir;
        this.listener = null;
        this.maxDurationMs = config.maxDurationMs;
    }

    /** Opens the microphone and starts writing; false when the microphone is unavailable. */
    public synchronized boolean start() {
        // A second start while recording keeps the current clip and reports success.
        if (running) {
            return true;
        }
        // A non-positive result means the device cannot record this format.
        int min = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        if (min <= 0) {
            return false;
        }
        AudioRecord record;
        try {
            // The buffer is at least SAMPLE_RATE bytes, which is half a second of 16-bit mono
            // audio.
            record = new AudioRecord(MediaRecorder.AudioSource.VOICE_RECOGNITION, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, Math.max(min, SAMPLE_RATE));
        } catch (RuntimeException e) {
            return false;
        }
        if (record.getState() != AudioRecord.STATE_INITIALIZED) {
            record.release();
            return false;
        }
        dir.mkdirs();
        File target = new File(dir, "clip-" + UUID.randomUUID() + ".wav");
        FileOutputStream out;
        try {
            out = new FileOutputStream(target);
            // Zero bytes reserve room for the header, which stop overwrites once the sample count
            // is known.
            out.write(new byte[44]);
            record.startRecording();
        } catch (IOException | RuntimeException e) {
            record.release();
            target.delete();
            return false;
        }
        recorder = record;
        file = target;
        samples = 0;
        peak = 0f;
        running = true;
        // The pump lambda needs an effectively final copy of the stream.
        FileOutputStream stream = out;
        thread = new Thread(() -> pump(record, stream), "clip-recorder");
        thread.start();
        return true;
    }

    private void pump(AudioRecord record, FileOutputStream out) {
        short[] buffer = new short[SAMPLE_RATE / 10];
        byte[] bytes = new byte[buffer.length * 2];
        // This is the sample limit. For example, 120000 ms gives 120000 * 16000 / 1000 = 1,920,000
        // samples.
        long max = maxDurationMs * SAMPLE_RATE / 1000;
        try {
            while (running && samples < max) {
                int read = record.read(buffer, 0, buffer.length);
                // A negative result is an error code and ends the clip; zero just reads again.
                if (read <= 0) {
                    if (read < 0) {
                        break;
                    }
                    continue;
                }
                float level = 0f;
                for (int i = 0; i < read; i++) {
                    short s = buffer[i];
                    // The low byte is written first, because WAV sample data is little-endian.
                    bytes[2 * i] = (byte) (s & 0xff);
                    bytes[2 * i + 1] = (byte) ((s >> 8) & 0xff);
                    // level is in the range 0 to 1; -32768 gives exactly 1.0.
                    level = Math.max(level, Math.abs(s / 32768f));
                }
                out.write(bytes, 0, read * 2);
                // The lock lets stop take a consistent snapshot of samples and peak.
                synchronized (this) {
                    samples += read;
                    peak = Math.max(peak, level);
                }
            }
        } catch (IOException | RuntimeException e) {
            // The clip ends here; stop() returns what was written.
            if (listener != null && running) {
                // The listener is told only while still running, so an error raised while stopping
                // is not reported.
                listener.invoke(e);
            }
        } finally {
            try {
                // Closing here flushes the audio before stop rewrites the header.
                out.close();
            } catch (IOException ignored) {
                // Nothing to do.
            }
        }
    }

    private void halt() {
        // Clearing running ends the pump loop after its current read.
        running = false;
        Thread t = thread;
        thread = null;
        AudioRecord record = recorder;
        recorder = null;
        if (record != null) {
            try {
                record.stop();
            } catch (RuntimeException ignored) {
                // Not recording.
            }
        }
        if (t != null) {
            try {
                // Waits up to 2 s for the pump to finish writing and close the file.
                t.join(2000L);
            } catch (InterruptedException ignored) {
                Thread.currentThread().interrupt();
            }
        }
        if (record != null) {
            // The record is released only after the join, so the pump is not reading from a
            // released record.
            record.release();
        }
    }

    /** Ends the clip; returns it, or null when nothing was recorded. */
    public ClipResult stop() {
        // halt runs first, so the sample count is final before it is read.
        halt();
        File clip = file;
        file = null;
        if (clip == null) {
            return null;
        }
        long count;
        float level;
        synchronized (this) {
            count = samples;
            level = peak;
        }
        try {
            writeHeader(clip, count);
        } catch (IOException e) {
            clip.delete();
            return null;
        }
        // The duration is in milliseconds. For example, 48000 samples give 48000 * 1000 / 16000 =
        // 3000 ms.
        return new ClipResult(clip, "wav", count * 1000 / SAMPLE_RATE, level);
    }

    /** Ends the clip and deletes it. */
    public void cancel() {
        halt();
        File clip = file;
        file = null;
        if (clip != null) {
            clip.delete();
        }
    }

    /** Writes the 44-byte RIFF/WAVE header for 16-bit mono PCM at SAMPLE_RATE. */
    static void writeHeader(File file, long sampleCount) throws IOException {
        // For example, 16000 samples (1 s) make 32000 data bytes and a RIFF size of 32036.
        long dataBytes = sampleCount * 2;
        try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
            raf.seek(0);
            raf.writeBytes("RIFF");
            // RandomAccessFile writes big-endian, but WAV header fields are little-endian, hence
            // reverseBytes.
            raf.writeInt(Integer.reverseBytes((int) (36 + dataBytes)));
            raf.writeBytes("WAVE");
            raf.writeBytes("fmt ");
            raf.writeInt(Integer.reverseBytes(16));
            // Audio format 1 means PCM; the next field is the channel count of 1.
            raf.writeShort(Short.reverseBytes((short) 1));
            raf.writeShort(Short.reverseBytes((short) 1));
            raf.writeInt(Integer.reverseBytes(SAMPLE_RATE));
            // The byte rate is 32000 and the block align is 2 bytes per mono 16-bit frame.
            raf.writeInt(Integer.reverseBytes(SAMPLE_RATE * 2));
            raf.writeShort(Short.reverseBytes((short) 2));
            raf.writeShort(Short.reverseBytes((short) 16));
            raf.writeBytes("data");
            raf.writeInt(Integer.reverseBytes((int) dataBytes));
        }
    }
}
