package app.actions;

import core.RealtimeSession;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Ref;

import org.json.JSONObject;

/** Hands each websocket event of a realtime connection to its session. */
public final class ConnectCallback implements Function1<JSONObject, Unit> {
    public final RealtimeSession session;
    /** The connection, filled in after construction. */
    public final Ref.ObjectRef connection;

    public ConnectCallback(RealtimeSession session, Ref.ObjectRef connection) {
        this.session = session;
        this.connection = connection;
    }

    @Override
    public Unit invoke(JSONObject event) {
        session.onEvent(event);
        return Unit.INSTANCE;
    }
}
