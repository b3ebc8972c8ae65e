package core;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Base64;

import app.chat.ChatConfig;

import audio.AudioBuffer;
import audio.MicCapture;

import dev.dalsavik.App;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import kotlin.jvm.functions.Function1;

import org.json.JSONException;
import org.json.JSONObject;

import realtime.RealtimeConnection;

/**
 * One realtime transcription recording: the microphone streams 24 kHz 16-bit mono PCM over the
 * transcription websocket (OpenAI realtime transcription events). Audio is held in
 * {@link #audio} until the press counts as a hold, then sent as input_audio_buffer.append
 * messages; {@link #commit} sends input_audio_buffer.commit and waits for the final transcript.
 * Live transcript text goes to onText, failures to onFail (once).
 */
public final class RealtimeSession {
    public final App app;
    public final ChatConfig config;
    public final Object onText;
    /** Kept for the callers' form; not called (the final text comes from {@link #commit}). */
    public final Object onLevel;
    public final Object onFail;
    public final long startedAt = SystemClock.elapsedRealtime();
    /** When the press became a hold (audio started to flow), elapsedRealtime. */
    public long holdStart;
    public final MicCapture mic = new MicCapture();
    public final AudioBuffer audio = new AudioBuffer();
    /** Same as audio. */
    public final AudioBuffer buffer = audio;
    public RealtimeConnection connection;
    public final Handler handler = new Handler(Looper.getMainLooper());
    /** Fails the session when a recording runs too long. */
    public final Runnable timeoutTask = () -> fail("Recording is too long");
    public volatile float peakLevel;
    public volatile boolean closed;
    private final StringBuilder live = new StringBuilder();
    private final CountDownLatch completed = new CountDownLatch(1);
    private volatile String finalText;
    private volatile String failure;

    /** The transcription delay asked for (server default when the server ignores it). */
    public static final String DEFAULT_DELAY = "low";

    /**
     * The websocket URL for the config: the transcription URL with "/realtime?intent=transcription"
     * (http(s) URLs are accepted by the websocket client as ws(s)).
     */
    public static String endpointFor(ChatConfig config) {
        String url = config.transcription.url.trim();
        while (url.endsWith("/")) {
            url = url.substring(0, url.length() - 1);
        }
        return url.contains("/realtime") ? url : url + "/realtime?intent=transcription";
    }

    /** Comma-separated transcription languages; blank when the server detects them. */
    public static String languages(ChatConfig config) {
        return config.transcription.language;
    }

    public RealtimeSession(App app, ChatConfig config, Object onText, Object onLevel, Object onFail) {
        this.app = app;
        this.config = config;
        this.onText = onText;
        this.onLevel = onLevel;
        this.onFail = onFail;
        audio.sender = this::sendChunk;
    }

    /**
     * Opens the connection to endpoint with auth and sends the session setup json; the deadline
     * (elapsedRealtime) bounds how long the setup may take to be accepted.
     */
    public void send(RealtimeConnection conn, String endpoint, String auth, String json, long deadline) {
        this.connection = conn;
        conn.connect(endpoint, auth);
        if (!conn.send(json)) {
            fail("Transcription connection failed");
            return;
        }
        handler.postDelayed(() -> {
            if (!closed && !conn.open) {
                fail("Transcription server did not answer");
            }
        }, Math.max(0L, deadline - SystemClock.elapsedRealtime()));
    }

    /** Called from the mic thread with a chunk of PCM. */
    public void onAudio(short[] pcm, int count) {
        if (closed || count <= 0) {
            return;
        }
        byte[] bytes = new byte[count * 2];
        float level = 0f;
        for (int i = 0; i < count; i++) {
            short s = pcm[i];
            bytes[2 * i] = (byte) (s & 0xff);
            bytes[2 * i + 1] = (byte) ((s >> 8) & 0xff);
            level = Math.max(level, Math.abs(s / 32768f));
        }
        peakLevel = Math.max(peakLevel, level);
        if (!audio.add(bytes)) {
            fail("Dictation send failed; input may be partial");
        }
    }

    /** The press became a hold: queued audio starts to flow. */
    public void startHold() {
        holdStart = SystemClock.elapsedRealtime();
        synchronized (audio) {
            while (audio.open && !audio.queue.isEmpty()) {
                if (!sendChunk(audio.queue.removeFirst())) {
                    audio.open = false;
                    audio.failed = true;
                    break;
                }
            }
            audio.pending = 0;
            audio.flushed = true;
        }
    }

    private Boolean sendChunk(byte[] chunk) {
        RealtimeConnection conn = connection;
        if (conn == null || closed) {
            return false;
        }
        try {
            String message = new JSONObject().put("type", "input_audio_buffer.append")
                    .put("audio", Base64.encodeToString(chunk, Base64.NO_WRAP)).toString();
            return conn.send(message);
        } catch (JSONException e) {
            return false;
        }
    }

    /** Handles one event of the websocket. */
    public void onEvent(JSONObject event) {
        String type = event.optString("type");
        switch (type) {
            case "conversation.item.input_audio_transcription.delta": {
                String delta = event.optString("delta");
                String text;
                synchronized (live) {
                    live.append(delta);
                    text = live.toString();
                }
                if (onText instanceof Function1) {
                    ((Function1) onText).invoke(text);
                }
                break;
            }
            case "conversation.item.input_audio_transcription.completed":
                finalText = event.optString("transcript");
                completed.countDown();
                break;
            case "error":
            case "conversation.item.input_audio_transcription.failed": {
                if (closed) {
                    // The socket failing after the app closed it (a cancel) is no failure either.
                    break;
                }
                JSONObject error = event.optJSONObject("error");
                fail(error != null ? error.optString("message", "Transcription failed") : "Transcription failed");
                break;
            }
            case "closed":
                // A close the app asked for (a tap, a stop) is no failure.
                if (finalText == null && !closed) {
                    fail("Transcription connection closed");
                }
                break;
            default:
                break;
        }
    }

    /**
     * Ends the recording, commits the audio and waits (up to 30 s) for the final transcript.
     * Returns the text; throws when the session failed or timed out.
     */
    public String commit() {
        mic.stop();
        handler.removeCallbacks(timeoutTask);
        if (!audio.flushed) {
            startHold();
        }
        RealtimeConnection conn = connection;
        if (failure == null && (conn == null || !conn.send("{\"type\":\"input_audio_buffer.commit\"}"))) {
            fail("Transcription connection failed");
        }
        try {
            if (!completed.await(30, TimeUnit.SECONDS)) {
                fail("Transcription timed out");
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        close();
        if (finalText == null) {
            throw new IllegalStateException(failure != null ? failure : "Transcription failed");
        }
        return finalText;
    }

    /** Fails the session once: closes it and reports the message. */
    public void fail(String message) {
        synchronized (this) {
            if (failure != null) {
                return;
            }
            failure = message;
        }
        completed.countDown();
        close();
        if (onFail instanceof Function1) {
            ((Function1) onFail).invoke(message);
        }
    }

    /** Stops the microphone and the connection. */
    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        handler.removeCallbacks(timeoutTask);
        mic.stop();
        RealtimeConnection conn = connection;
        if (conn != null) {
            conn.close();
        }
    }
}
