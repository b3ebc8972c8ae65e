/*
 * Transcribes a clip with the tracker's current stored config and a fresh CallRegistry. It then
 * hands the text, or an error message, to the tracker.
 */
package app.actions;

import agent.AgentCompanion;

import audio.ClipResult;

import realtime.CallRegistry;

/** Transcribes a recorded clip and hands the text on as the press's result. */
public final class ClipSubmitTask implements Runnable {
    public final TurnTracker tracker;
    public final ClipResult clip;

    public ClipSubmitTask(TurnTracker tracker, ClipResult clip, Object continuation) {
        this.tracker = tracker;
        this.clip = clip;
    }

    @Override
    public void run() {
        try {
            String text = AgentCompanion.transcribe(tracker.app.getStore().current(), clip, new CallRegistry());
            tracker.deliverTranscript(text);
        } catch (Exception e) {
            // An exception with no message falls back to a fixed text.
            tracker.reportError(e.getMessage() != null ? e.getMessage() : "Transcription failed");
        }
    }
}
