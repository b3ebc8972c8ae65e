/*
 * Holds one shared-chat decision for a payload until it is invoked, then forwards it to
 * SharedChatActivity.submitDecision with both trailing arguments null.
 */
package app.sync;

import dev.dalsavik.workspace.SharedChatActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import org.json.JSONObject;

public final class SharedChatDecisionTask implements Function0<Unit> {
    public final int kind;
    public final SharedChatActivity activity;
    public final JSONObject payload;

    public SharedChatDecisionTask(SharedChatActivity activity, JSONObject payload, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.payload = payload;
    }

    @Override
    public final Unit invoke() {
        Unit unit = Unit.INSTANCE;
        SharedChatActivity activity = this.activity;
        JSONObject payload = this.payload;
        // Kind 0 submits "reconcile"; kind 1 and every other value fall through to "stop", so an
        // unknown kind never reconciles.
        switch (this.kind) {
            case 0:
                activity.submitDecision(payload, "reconcile", null, null);
                return unit;
            case 1:
            default:
                activity.submitDecision(payload, "stop", null, null);
                return unit;
        }
    }
}
