package realtime;

import kotlin.jvm.functions.Function1;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The websocket of a realtime transcription session. Each JSON message received goes to the
 * callback; a failure or close arrives as {"type":"error","error":{"message":...}} or
 * {"type":"closed"}.
 */
public final class RealtimeConnection extends WebSocketListener {
    public final Function1<JSONObject, ?> callback;
    public final ConnectionHandle handle = new ConnectionHandle();
    public volatile WebSocket socket;
    public volatile boolean open;

    public RealtimeConnection(Function1<JSONObject, ?> callback) {
        this.callback = callback;
    }

    /** Opens the socket to url, with "Authorization: Bearer auth" when auth is not blank. */
    public synchronized void connect(String url, String auth) {
        if (socket != null) {
            return;
        }
        Request.Builder request = new Request.Builder().url(url);
        if (auth != null && !auth.trim().isEmpty()) {
            String value = auth.trim();
            request.header("Authorization", value.startsWith("Bearer ") ? value : "Bearer " + value);
        }
        socket = VoiceSession.socketClient.newWebSocket(request.build(), this);
    }

    /** Queues a text message; false when the socket is gone or its queue is full. */
    public boolean send(String text) {
        WebSocket s = socket;
        return s != null && s.send(text);
    }

    /** Bytes waiting to be sent. */
    public long queueSize() {
        WebSocket s = socket;
        return s == null ? 0L : s.queueSize();
    }

    public void close() {
        WebSocket s = socket;
        if (s != null && !s.close(1000, null)) {
            s.cancel();
        }
    }

    public void cancel() {
        WebSocket s = socket;
        if (s != null) {
            s.cancel();
        }
    }

    @Override
    public void onOpen(WebSocket webSocket, Response response) {
        open = true;
        deliver(event("open", null));
    }

    @Override
    public void onMessage(WebSocket webSocket, String text) {
        try {
            deliver(new JSONObject(text));
        } catch (JSONException e) {
            // Not JSON: ignored.
        }
    }

    @Override
    public void onClosed(WebSocket webSocket, int code, String reason) {
        open = false;
        deliver(event("closed", reason));
    }

    @Override
    public void onFailure(WebSocket webSocket, Throwable t, Response response) {
        open = false;
        String message = response != null ? "Transcription server answered HTTP " + response.code()
                : t.getMessage() != null ? t.getMessage() : "Connection failed";
        deliver(event("error", message));
    }

    private static JSONObject event(String type, String message) {
        try {
            JSONObject json = new JSONObject().put("type", type);
            if (message != null) {
                json.put("error", new JSONObject().put("message", message));
            }
            return json;
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    private void deliver(JSONObject json) {
        callback.invoke(json);
    }
}
