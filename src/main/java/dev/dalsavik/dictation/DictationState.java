package dev.dalsavik.dictation;

import android.os.Handler;

import kotlin.jvm.functions.Function0;
import app.actions.TurnTracker;

public final class DictationState {
    public final Handler dispatcher;

    public final long startDelayMs;

    public final long stopDelayMs;

    /**
     * Set to null by DictationTask when the release timer fires.
     */
    public Runnable releaseTimer;

    public int phase;

    public boolean pendingStart;

    public boolean started;

    /**
     * Set to null by DictationTask when the idle timer fires.
     */
    public Runnable idleTimer;

    public final TurnTracker session;

    public DictationState(Handler dispatcher, TurnTracker turnTracker) {
        this.dispatcher = dispatcher;
        this.session = turnTracker;
        // Fixed delays of 250 ms to start and 350 ms to stop, not taken from arguments.
        this.startDelayMs = 250L;
        this.stopDelayMs = 350L;
    }

    /** Runs task on the dispatcher after delayMs; returns the handle for {@link #cancel}. */
    public Runnable schedule(long delayMs, Function0 task) {
        Runnable runnable = task::invoke;
        dispatcher.postDelayed(runnable, delayMs);
        return runnable;
    }

    /** Cancels a scheduled task; null does nothing. */
    public void cancel(Runnable handle) {
        if (handle != null) {
            dispatcher.removeCallbacks(handle);
        }
    }
}
