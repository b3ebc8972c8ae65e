/*
 * Watches window insets for the on-screen keyboard and passes the change to HomeActivity for kind
 * 0, or to MessagesActivity for any other kind. In both cases the insets are then handed on to the
 * view's default handling.
 */
package app.actions;

import android.view.View;
import android.view.WindowInsets;

import app.ui.BaseActivity;
import dev.dalsavik.HomeActivity;
import dev.dalsavik.messages.MessagesActivity;

/** Reacts to the on-screen keyboard showing or hiding. */
public final class InsetsListener implements View.OnApplyWindowInsetsListener {
    public final int kind;
    public final BaseActivity target;
    public InsetsListener(BaseActivity target, int kind) { this.kind = kind; this.target = target; }
    @Override public final WindowInsets onApplyWindowInsets(View view, WindowInsets insets) {
        switch (kind) {
            case 0: {
                boolean visible = insets.isVisible(WindowInsets.Type.ime());
                HomeActivity home = (HomeActivity) this.target;
                // Home reacts only when visibility actually changes: it redraws the talk state and
                // layout, and keeps the list at its end if it was there. Repeated passes with the
                // same state do nothing.
                if (visible != home.imeVisible) {
                    home.imeVisible = visible;
                    home.renderTalkState(home.getApp().getTurns().stateFlow.getValue());
                    home.updateLayout();
                    if (home.atBottom) {
                        home.scrollToBottom();
                    }
                }
                return view.onApplyWindowInsets(insets);
            }
            default: {
                boolean visible = insets.isVisible(WindowInsets.Type.ime());
                MessagesActivity messages = (MessagesActivity) this.target;
                // Messages stores the state and relayouts on every pass, whether it changed or
                // not.
                messages.imeVisible = visible;
                messages.relayout();
                return view.onApplyWindowInsets(insets);
            }
        }
    }
}
