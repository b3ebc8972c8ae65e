package app.actions;

import core.RealtimeSession;

/** Commits a realtime recording, waits for its transcript and hands the text on. */
public final class RealtimeCommitTask implements Runnable {
    public final TurnTracker tracker;
    public final RealtimeSession session;

    public RealtimeCommitTask(TurnTracker tracker, RealtimeSession session, Object continuation) {
        this.tracker = tracker;
        this.session = session;
    }

    @Override
    public void run() {
        try {
            tracker.deliverTranscript(session.commit());
        } catch (RuntimeException e) {
            tracker.reportError(e.getMessage() != null ? e.getMessage() : "Transcription failed");
        }
    }
}
