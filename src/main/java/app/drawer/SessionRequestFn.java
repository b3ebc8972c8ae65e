package app.drawer;

import app.relay.SessionClient;
import app.terminal.Agent;
import dev.dalsavik.herdr.ui.HerdListActivity;

import java.util.List;

import org.json.JSONObject;

/**
 * Two behaviours chosen by constructor: mode 0 posts a stop action for the agent, and mode 1
 * fetches its insight. The activity argument only selects mode 1 and is not kept.
 */
public final class SessionRequestFn implements kotlin.jvm.functions.Function1 {
    public final int mode;
    public final Agent request;

    public SessionRequestFn(HerdListActivity activity, Agent request) {
        this.mode = 1;
        this.request = request;
    }

    public SessionRequestFn(Agent request) {
        this.mode = 0;
        this.request = request;
    }

    @Override
    public final Object invoke(Object obj) {
        try {
            Agent agent = this.request;
            SessionClient session = (SessionClient) obj;
            switch (this.mode) {
                case 0:
                    kotlin.jvm.internal.Intrinsics.checkNotNullParameter(session, "it");
                    // Path segments in order, e.g. agent id "a7" gives
                    // v1/sessions/a7/actions/stop.
                    List path = kotlin.collections.CollectionsKt.listOf(new String[]{"v1", "sessions", agent.id, "actions", "stop"});
                    JSONObject body = new JSONObject().put("expected_generation", agent.generation);
                    kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(body, "put(...)");
                    return SessionClient.submit(session, path, body);
                default:
                    kotlin.jvm.internal.Intrinsics.checkNotNullParameter(session, "it");
                    Object result;
                    // Any failure of getInsight is caught here and does not leave this branch as
                    // an exception.
                    try {
                        result = session.getInsight(agent.id);
                    } catch (Throwable th) {
                        result = kotlin.ResultKt.createFailure(th);
                    }
                    // An kotlin.Result.Failure result becomes null, so callers get null instead of that object.
                    return result instanceof kotlin.Result.Failure ? null : result;
            }
        } catch (Throwable thrown) {
            // Rethrown as-is, not wrapped, so callers see the original exception type.
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked exceptions such as JSONException without declaring them
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
