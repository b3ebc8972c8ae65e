package app.drawer;

import app.relay.SessionClient;
import dev.dalsavik.herdr.ui.AgentActivity;
import kotlin.jvm.functions.Function1;

/**
 * Bridge reads the agent screen starts on resume, run with the session client off the main
 * thread: 0 fetches the session's insight ({@link app.terminal.AgentSummary}), 1 its recent events.
 */
public final class AgentRead implements Function1<Object, Object> {
    private final int kind;
    private final AgentActivity activity;
    private final String sessionId;

    public AgentRead(int kind, String sessionId) {
        this(kind, null, sessionId);
    }

    public AgentRead(int kind, AgentActivity activity, String sessionId) {
        this.kind = kind;
        this.activity = activity;
        this.sessionId = sessionId;
    }

    @Override
    public Object invoke(Object client) {
        SessionClient session = (SessionClient) client;
        try {
            return kind == 0 ? session.insight(sessionId) : session.events(sessionId);
        } catch (org.json.JSONException e) {
            throw new IllegalStateException("The bridge sent a malformed reply.", e);
        }
    }
}
