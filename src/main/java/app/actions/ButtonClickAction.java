/*
 * Adapts a Kotlin no-argument function to an Android click listener: the function and an integer
 * kind are fixed at construction, and each click runs the function once.
 */
package app.actions;

import android.view.View;

import kotlin.jvm.functions.Function0;

public final class ButtonClickAction implements View.OnClickListener {
    /**
     * Selects a branch of the switch in onClick; every branch, default included, makes the same
     * single call.
     */
    public final int kind;
    public final Function0 action;

    public ButtonClickAction(Function0 action, int kind) {
        this.kind = kind;
        this.action = action;
    }

    @Override
    public final void onClick(View view) {
        // Any kind, including values outside 0 to 11, ends in one invocation of action, whose
        // return value is discarded.
        switch (this.kind) {
            case 0:
                this.action.invoke();
                return;
            case 1:
                this.action.invoke();
                return;
            case 2:
                this.action.invoke();
                return;
            case 3:
                this.action.invoke();
                return;
            case 4:
                this.action.invoke();
                return;
            case 5:
                this.action.invoke();
                return;
            case 6:
                this.action.invoke();
                return;
            case 7:
                this.action.invoke();
                return;
            case 8:
                this.action.invoke();
                return;
            case 9:
                this.action.invoke();
                return;
            case 10:
                this.action.invoke();
                return;
            case 11:
                this.action.invoke();
                return;
            default:
                this.action.invoke();
                return;
        }
    }
}
