package app.actions;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import app.ui.BaseActivity;
import dev.dalsavik.HomeActivity;
import dev.dalsavik.messages.MessagesActivity;

/** Sends the typed text when the keyboard's action key is pressed. */
public final class EditorActionListener implements TextView.OnEditorActionListener {
    public final int kind;
    public final BaseActivity target;
    public EditorActionListener(BaseActivity target, int kind) { this.kind = kind; this.target = target; }
    /**
     * target must be a HomeActivity for kind 0 and a MessagesActivity otherwise, or the cast
     * fails.
     */
    @Override public final boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
        boolean handled = true;
        switch (kind) {
            case 0:
                // Any action but send returns false so default handling runs.
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    ((HomeActivity) this.target).send();
                } else {
                    handled = false;
                }
                return handled;
            default:
                // Messages also sends on the done action.
                if (actionId != EditorInfo.IME_ACTION_SEND && actionId != EditorInfo.IME_ACTION_DONE) {
                    handled = false;
                } else {
                    ((MessagesActivity) this.target).send();
                }
                return handled;
        }
    }
}
