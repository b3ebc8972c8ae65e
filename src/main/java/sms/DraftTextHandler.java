/*
 * Takes a new text from a Function1 call and writes it into one field of the activity's compose
 * draft. It builds a fresh draft with ComposeDraft.copy and then calls onDraftChanged, so the
 * activity can react to the edit.
 */
package sms;

import dev.dalsavik.messages.MessagesActivity;


public final class DraftTextHandler implements kotlin.jvm.functions.Function1 {
    public final int kind;
    public final MessagesActivity activity;

    public DraftTextHandler(MessagesActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final Object invoke(Object value) {
        kotlin.Unit unit = kotlin.Unit.INSTANCE;
        MessagesActivity messagesActivity = this.activity;
        int kind = this.kind;
        // A non-String value fails at this cast. A null passes the cast but is rejected by the
        // not-null check below.
        String text = (String) value;
        // Kind 0 replaces the first field of the compose draft, any other kind the second one.
        switch (kind) {
            case 0:
                kotlin.jvm.internal.Intrinsics.checkNotNullParameter(text, "it");
                messagesActivity.composeDraft = ComposeDraft.copy(messagesActivity.composeDraft, text, null, 2);
                // The new draft is stored before onDraftChanged runs, so that callback already
                // sees the updated text.
                messagesActivity.onDraftChanged();
                return unit;
            default:
                kotlin.jvm.internal.Intrinsics.checkNotNullParameter(text, "it");
                messagesActivity.composeDraft = ComposeDraft.copy(messagesActivity.composeDraft, null, text, 1);
                messagesActivity.onDraftChanged();
                return unit;
        }
    }
}
