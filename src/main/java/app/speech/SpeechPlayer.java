package app.speech;

import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioTrack;

import audio.AudioRouteCheck;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.LinkedBlockingQueue;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import okhttp3.Call;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Reads text aloud: each text given to {@link #speak} is turned into an HTTP call by the request
 * function (built by realtime.TtsRequestBuilder), its audio (raw 16-bit mono PCM, or WAV) is
 * played through an AudioTrack, one text after the other on the "speech" thread.
 * {@link #finish} runs its callback once everything queued has played; {@link #stop} cuts it off.
 */
public final class SpeechPlayer {
    /** PCM rate of the speech servers' raw output. */
    public static final int SAMPLE_RATE = 24000;
    private static final Object END = new Object();
    public final String voice;
    public final Function1<String, ? extends Call> request;
    private final LinkedBlockingQueue<Object> queue = new LinkedBlockingQueue<>();
    private volatile boolean stopped;
    private volatile Call current;
    private volatile AudioTrack track;
    private Thread thread;

    public SpeechPlayer(String voice, Function1<String, ? extends Call> request) {
        this.voice = voice;
        this.request = request;
    }

    /** Starts the playing thread. */
    public synchronized void start() {
        if (thread != null) {
            return;
        }
        thread = new Thread(this::loop, "speech");
        thread.start();
    }

    /** Queues a text. */
    public void speak(String text) {
        if (text != null && !text.trim().isEmpty()) {
            queue.add(text);
        }
    }

    /** Runs done after all queued texts have played (or at once after stop). */
    public void finish(Function0<Unit> done) {
        queue.add(done);
        queue.add(END);
    }

    /** Stops playing and drops the queue; a pending finish callback still runs. */
    public void stop() {
        stopped = true;
        Call call = current;
        if (call != null) {
            call.cancel();
        }
        AudioTrack t = track;
        if (t != null) {
            try {
                t.pause();
                t.flush();
            } catch (IllegalStateException ignored) {
                // Already released.
            }
        }
        queue.add(END);
    }

    public boolean isStopped() {
        return stopped;
    }

    @SuppressWarnings("unchecked")
    private void loop() {
        try {
            while (true) {
                Object item = queue.take();
                if (item == END) {
                    break;
                }
                if (item instanceof Function0) {
                    ((Function0<Unit>) item).invoke();
                    continue;
                }
                if (!stopped) {
                    try {
                        play((String) item);
                    } catch (Exception e) {
                        if (!stopped) {
                            android.util.Log.w("dalsavik", "speech failed", e);
                        }
                    }
                }
            }
            // Any callback still queued after a stop runs now.
            Object rest;
            while ((rest = queue.poll()) != null) {
                if (rest instanceof Function0) {
                    ((Function0<Unit>) rest).invoke();
                }
            }
        } catch (InterruptedException ignored) {
            Thread.currentThread().interrupt();
        } finally {
            AudioTrack t = track;
            track = null;
            if (t != null) {
                t.release();
            }
            AudioRouteCheck.release(this);
        }
    }

    private void play(String text) throws IOException {
        // Counted as sounding from its first text on (not while it waits for one), until it ends.
        AudioRouteCheck.acquire(this);
        Call call = request.invoke(text);
        current = call;
        try (Response response = call.execute()) {
            ResponseBody body = response.body();
            if (!response.isSuccessful() || body == null) {
                throw new IOException("speech HTTP " + response.code());
            }
            InputStream in = body.byteStream();
            byte[] head = new byte[44];
            int got = readFully(in, head);
            int rate = SAMPLE_RATE;
            int offset = 0;
            if (got >= 44 && head[0] == 'R' && head[1] == 'I' && head[2] == 'F' && head[3] == 'F') {
                rate = (head[24] & 0xff) | (head[25] & 0xff) << 8 | (head[26] & 0xff) << 16 | (head[27] & 0xff) << 24;
                offset = 44;
            }
            AudioTrack t = trackFor(rate);
            if (got > offset) {
                t.write(head, offset, got - offset);
            }
            byte[] buffer = new byte[4096];
            int n;
            while (!stopped && (n = in.read(buffer)) > 0) {
                t.write(buffer, 0, n & ~1);
            }
        } finally {
            current = null;
        }
    }

    private AudioTrack trackFor(int rate) {
        AudioTrack t = track;
        if (t != null && t.getSampleRate() == rate) {
            return t;
        }
        if (t != null) {
            t.release();
        }
        int min = AudioTrack.getMinBufferSize(rate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
        t = new AudioTrack.Builder()
                .setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ASSISTANT)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build())
                .setAudioFormat(new AudioFormat.Builder().setSampleRate(rate).setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                        .setEncoding(AudioFormat.ENCODING_PCM_16BIT).build())
                .setBufferSizeInBytes(Math.max(min, rate))
                .setTransferMode(AudioTrack.MODE_STREAM)
                .build();
        t.play();
        track = t;
        return t;
    }

    private static int readFully(InputStream in, byte[] into) throws IOException {
        int total = 0;
        while (total < into.length) {
            int n = in.read(into, total, into.length - total);
            if (n < 0) {
                break;
            }
            total += n;
        }
        return total;
    }
}
