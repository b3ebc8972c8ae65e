/*
 * Forwards each text edit to a listener as a String and ignores the before and after callbacks.
 */
package sms;

import android.text.Editable;
import android.text.TextWatcher;

import dev.dalsavik.messages.MessagesActivity;

public final class ComposeTextWatcher implements TextWatcher {
    public final MessagesActivity activity;
    public final kotlin.jvm.functions.Function1 listener;

    public ComposeTextWatcher(MessagesActivity activity, kotlin.jvm.functions.Function1 listener) {
        this.activity = activity; this.listener = listener;
    }

    @Override
    public final void afterTextChanged(Editable s) {
    }

    @Override
    public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public final void onTextChanged(CharSequence s, int start, int before, int count) {
        // While the activity has suppressTextEvents set, changes are not forwarded, so text it
        // writes itself never reaches the listener. A null sequence arrives as "null".
        if (!activity.suppressTextEvents) listener.invoke(String.valueOf(s));
    }
}
