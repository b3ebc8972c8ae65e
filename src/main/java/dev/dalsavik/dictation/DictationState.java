package dev.dalsavik.dictation;

import scheduling.Dispatcher;

import core.Dispatchers;
import core.PendingCallback;
import app.actions.TurnTracker;

public final class DictationState {
    public final Dispatcher dispatcher;

    public final long startDelayMs;

    public final long stopDelayMs;

    /**
     * Set to null by DictationTask when the release timer fires.
     */
    public PendingCallback releaseTimer;

    public int phase;

    public boolean pendingStart;

    public boolean started;

    /**
     * Set to null by DictationTask when the idle timer fires.
     */
    public PendingCallback idleTimer;

    public final TurnTracker session;

    public DictationState(Dispatcher dispatcher, TurnTracker turnTracker) {
        long j;
        long j2;
        Dispatchers main = Dispatchers.MAIN;
        this.dispatcher = dispatcher;
        this.session = turnTracker;
        // Fixed delays of 250 ms to start and 350 ms to stop, not taken from arguments.
        j = 250L;
        this.startDelayMs = j;
        j2 = 350L;
        this.stopDelayMs = j2;
    }
}
