package app.actions;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * Callback of a realtime session, ignored once its press is no longer the tracker's current one
 * (generation changed). Kind 0: live transcript text, shown as heard. Kind 1: failure message.
 */
public final class RealtimeCallback implements Function1<String, Unit> {
    public final long token;
    public final TurnTracker tracker;
    public final int kind;

    public RealtimeCallback(long token, TurnTracker tracker, int kind) {
        this.token = token;
        this.tracker = tracker;
        this.kind = kind;
    }

    @Override
    public Unit invoke(String text) {
        if (tracker.generation != token) {
            return Unit.INSTANCE;
        }
        if (kind == 0) {
            TurnState state = tracker.stateFlow.getValue();
            tracker.stateFlow.setValue(TurnState.copy(state, null, 0f, text, null, null, false, 59));
        } else {
            tracker.realtime = null;
            tracker.reportError(text);
        }
        return Unit.INSTANCE;
    }
}
