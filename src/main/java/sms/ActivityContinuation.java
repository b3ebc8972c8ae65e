package sms;

import app.actions.ChatUiState;
import dev.dalsavik.messages.MessagesActivity;

/**
 * Kind 0 expects a Number and clears the busy state. Any other kind expects a ChatUiState and
 * re-renders. Both return the unit value.
 */
public final class ActivityContinuation implements U.e_2 {
    public final MessagesActivity activity;
    public final int kind;

    public ActivityContinuation(MessagesActivity activity, int kind) {
        this.kind = kind; this.activity = activity;
    }

    @Override
    public final Object b(Object value, E.c_2 continuation) {
        x.g_2 unit = x.g_2.a;
        MessagesActivity current = activity;
        switch (kind) {
            case 0: {
                ((Number) value).longValue();
                int requestCode = MessagesActivity.REQUEST_CODE;
                current.setBusy(false);
                return unit;
            }
            default: {
                ChatUiState state = (ChatUiState) value;
                int requestCode = MessagesActivity.REQUEST_CODE;
                current.render();
                return unit;
            }
        }
    }
}
