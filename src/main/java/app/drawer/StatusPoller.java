/*
 * Runs as a hand-built suspend lambda: invoke makes a fresh instance through create, then
 * invokeSuspend steps through a three-state machine kept in label. State 0 reads the insight on
 * Dispatchers.IO. State 1 stores the result on the screen, marks it loaded, redraws and waits
 * three seconds. State 2 resets to 0, so the while loop reads again.
 */
package app.drawer;

import app.relay.SessionClient;
import app.terminal.AgentSummary;
import dev.dalsavik.herdr.ui.WorkActivity;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.DelayKt;
import kotlinx.coroutines.Dispatchers;

/**
 * Keeps the work screen current: reads the session's insight off the main thread every three
 * seconds and re-renders, until the screen stops (its job is cancelled).
 */
public final class StatusPoller extends SuspendLambda implements Function2<Object, Object, Object> {
    private final WorkActivity activity;
    private final String sessionId;
    /**
     * Resume point of the state machine: 0 reads, 1 applies the result and delays, 2 loops back.
     */
    private int label;

    public StatusPoller(WorkActivity activity, String sessionId, Continuation<Object> completion) {
        super(2, completion);
        this.activity = activity;
        this.sessionId = sessionId;
    }

    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    public Continuation create(Object value, Continuation completion) {
        // A new instance starts at label 0, so each invoke begins with a read.
        return new StatusPoller(activity, sessionId, completion);
    }

    @Override
    public Object invoke(Object scope, Object completion) {
        return ((StatusPoller) create(scope, (Continuation) completion)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public Object invokeSuspend(Object result) {
        Object suspended = IntrinsicsKt.getCOROUTINE_SUSPENDED();
        while (true) {
            switch (label) {
                case 0:
                    // Each resume first rethrows a failure result; a cancelled job's delay resumes
                    // this way, which ends the loop.
                    ResultKt.throwOnFailure(result);
                    label = 1;
                    result = BuildersKt.withContext(Dispatchers.getIO(), (scope, continuation) -> read(), this);
                    if (result == suspended) return suspended;
                    // fall through: the read finished at once
                case 1:
                    ResultKt.throwOnFailure(result);
                    // An error returned by read leaves the previous state in place but still marks
                    // the screen loaded; a null summary is not a Throwable, so it replaces the
                    // state.
                    if (!(result instanceof Throwable)) activity.state = (AgentSummary) result;
                    activity.loaded = true;
                    activity.redraw();
                    label = 2;
                    result = DelayKt.delay(3000L, this);
                    if (result == suspended) return suspended;
                    // fall through
                case 2:
                    ResultKt.throwOnFailure(result);
                    label = 0;
                    result = Unit.INSTANCE;
                    break;
                default:
                    throw new IllegalStateException("call to 'resume' before 'invoke' with coroutine");
            }
        }
    }

    /** The summary, or the error when the bridge can't be read. */
    private Object read() {
        SessionClient client = activity.getSessionState().client();
        // Errors are returned rather than thrown, so a failed read does not end the polling loop.
        if (client == null) return new IllegalStateException("Not paired");
        try {
            AgentSummary summary = client.insight(sessionId);
            if (summary != null) summary.id = sessionId;
            return summary;
        } catch (Exception error) {
            return error;
        }
    }
}
