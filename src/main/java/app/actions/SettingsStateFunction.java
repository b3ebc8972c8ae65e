package app.actions;

import android.widget.EditText;

import dev.dalsavik.SettingsActivity;
import app.chat.ChatConfig;
import app.chat.ServerConfig;
import app.relay.SessionClient;
import app.terminal.Agent;
import app.terminal.RevisionInfo;
import kotlin.jvm.functions.Function1;

/** Kind 0 applies edited server fields to a config; kind 1 submits a review decision. */
public final class SettingsStateFunction implements Function1 {
    public final int kind;
    /**
     * These are untyped slots whose meaning depends on kind. invoke casts them back, so a slot
     * filled for one kind and read as the other throws ClassCastException.
     */
    public final Object first;
    public final Object second;
    public final Object third;
    public final Object fourth;
    public final Object fifth;

    public SettingsStateFunction(SettingsActivity activity, EditText urlField, ServerConfig resolved, EditText keyField, EditText modelField) {
        this.kind = 0;
        this.first = activity;
        this.second = urlField;
        this.third = resolved;
        this.fourth = keyField;
        this.fifth = modelField;
    }

    /**
     * The decision is kept in third, and the path and hunk in fourth and fifth. invoke passes them
     * to review as its note (or approve when the decision is "approve"), path and hunk.
     */
    public SettingsStateFunction(Agent agent, RevisionInfo review, String path, String hunk, String decision) {
        this.kind = 1;
        this.first = agent;
        this.second = review;
        this.fourth = path;
        this.fifth = hunk;
        this.third = decision;
    }

    @Override
    public final Object invoke(Object value) {
        switch (kind) {
            case 0: {
                // Only the server url, key and model are merged with the saved values; the rest of
                // the config comes from value unchanged.
                ChatConfig config = (ChatConfig) value;
                ServerConfig saved = (ServerConfig) third;
                ServerConfig current = config.connection;
                String url = SettingsActivity.Companion.textOrFallback((EditText) second, saved.url, current.url);
                return config.withConnection(current.copy(url, SettingsActivity.Companion.textOrFallback((EditText) fourth, saved.key, current.key),
                                SettingsActivity.Companion.textOrFallback((EditText) fifth, saved.model, current.model), current.name, current.provider));
            }
            default:
                // value must be a SessionClient here, and submitReview's result is returned as is.
                return ((SessionClient) value).review(((Agent) first).id, ((RevisionInfo) second).revision, "approve".equals(third) ? null : (String) third, (String) fourth, (String) fifth, "approve".equals(third));
        }
    }
}
