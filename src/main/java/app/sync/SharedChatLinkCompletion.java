package app.sync;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Completes a shared chat link inside {@link WorkspaceStore#mutate}: the link of chatId gets
 * run_id = conversationId, so the next send finds the run instead of starting another.
 */
public final class SharedChatLinkCompletion implements Function1<Object, Unit> {
    public final JSONObject link;
    public final String chatId;
    public final String conversationId;

    public SharedChatLinkCompletion(JSONObject link, String chatId, String conversationId) {
        this.link = link;
        this.chatId = chatId;
        this.conversationId = conversationId;
    }

    @Override
    public Unit invoke(Object value) {
        try {
            JSONObject updated = new JSONObject(link.toString()).put("run_id", conversationId);
            new JsonEditTask(null, "shared_chat_links", updated, 6).invoke((JSONObject) value);
            return Unit.INSTANCE;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
