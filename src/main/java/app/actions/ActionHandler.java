package app.actions;

import android.view.View;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * A button action that runs a wrapped action (kind 6: "Wait for the reset", kind 7: "Open
 * terminal"); the kind only tells the buttons apart. The wrapped action may be a Function0, a
 * Runnable or a click listener.
 */
public final class ActionHandler implements Function0 {
    public final int kind;
    public final Object action;

    public ActionHandler(int kind, Object action) {
        this.kind = kind;
        this.action = action;
    }

    @Override
    public final Object invoke() {
        Object action = this.action;
        if (action instanceof Function0) {
            return ((Function0) action).invoke();
        }
        if (action instanceof Runnable) {
            ((Runnable) action).run();
        } else if (action instanceof View.OnClickListener) {
            ((View.OnClickListener) action).onClick(null);
        }
        return Unit.INSTANCE;
    }
}
