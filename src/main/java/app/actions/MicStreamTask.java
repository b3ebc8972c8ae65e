package app.actions;

import android.media.AudioRecord;

import audio.MicCapture;

import core.RealtimeSession;

/**
 * The "mic-stream" loop of a realtime session (kind 2): reads 20 ms chunks from the recorder
 * while the microphone is active and hands them to the session.
 */
public final class MicStreamTask implements Runnable {
    public final int kind;
    public final MicCapture mic;
    public final AudioRecord recorder;
    private final RealtimeSession session;

    public MicStreamTask(RealtimeSession session, AudioRecord recorder) {
        this.kind = 2;
        this.mic = session.mic;
        this.recorder = recorder;
        this.session = session;
    }

    @Override
    public void run() {
        short[] chunk = new short[480];
        while (mic.active) {
            int read;
            try {
                read = recorder.read(chunk, 0, chunk.length);
            } catch (IllegalStateException e) {
                break;
            }
            if (read < 0) {
                break;
            }
            RealtimeSession s = session;
            if (s != null && read > 0) {
                s.onAudio(chunk, read);
            }
        }
    }
}
