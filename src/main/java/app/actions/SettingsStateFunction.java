package app.actions;

import android.widget.EditText;

import dev.dalsavik.SettingsActivity;
import app.chat.ChatConfig;
import app.chat.ConfigCopy;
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

    public SettingsStateFunction(SettingsActivity activity, EditText urlField, ConfigCopy resolved, EditText keyField, EditText modelField) {
        this.kind = 0;
        this.first = activity;
        this.second = urlField;
        this.third = resolved;
        this.fourth = keyField;
        this.fifth = modelField;
    }

    /**
     * The decision is kept in third, and the path and hunk in fourth and fifth. invoke passes them
     * to submitReview as path, hunk, decision.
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
                ConfigCopy saved = (ConfigCopy) third;
                ConfigCopy current = config.server;
                String url = SettingsActivity.mergedValue((EditText) second, saved.url, current.url);
                return ChatConfig.copy$default(config,
                        ConfigCopy.copy$default(current, url, SettingsActivity.mergedValue((EditText) fourth, saved.key, current.key),
                                SettingsActivity.mergedValue((EditText) fifth, saved.model, current.model), null, null, null, 120),
                        null, null, null, false, null, null, null, false, false, 0, 131070);
            }
            default:
                // value must be a SessionClient here, and submitReview's result is returned as is.
                return ((SessionClient) value).submitReview(((Agent) first).id, ((RevisionInfo) second).revision, (String) fourth, (String) fifth, (String) third, false);
        }
    }
}
