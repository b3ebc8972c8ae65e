package app.actions;

import android.view.KeyEvent;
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
                // 4 is the IME send action. Any other action returns false so default handling
                // runs.
                if (actionId == 4) {
                    ((HomeActivity) this.target).send();
                } else {
                    handled = false;
                }
                return handled;
            default:
                // Messages also sends on the done action, 6.
                if (actionId != 4 && actionId != 6) {
                    handled = false;
                } else {
                    ((MessagesActivity) this.target).send();
                }
                return handled;
        }
    }
}
