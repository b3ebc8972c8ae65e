/*
 * Collects a flow for MessagesActivity. Kind 0 casts the value to Number, which only checks its
 * type, and then clears the busy state. Any other kind redraws with render().
 */
package sms;

import dev.dalsavik.messages.MessagesActivity;

public final class ActivityContinuation implements kotlinx.coroutines.flow.FlowCollector {
    public final MessagesActivity activity;
    public final int kind;

    public ActivityContinuation(MessagesActivity activity, int kind) {
        this.kind = kind; this.activity = activity;
    }

    @Override
    public final Object emit(Object value, kotlin.coroutines.Continuation continuation) {
        kotlin.Unit unit = kotlin.Unit.INSTANCE;
        MessagesActivity current = activity;
        switch (kind) {
            case 0: {
                ((Number) value).longValue();
                current.setBusy(false);
                return unit;
            }
            default: {
                // The emitted chat state is not read here: render() draws the current one.
                current.render();
                return unit;
            }
        }
    }
}
