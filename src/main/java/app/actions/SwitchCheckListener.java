/*
 * Asks a callback whether a switch's new checked state is accepted, and flips the switch back when
 * the callback returns false. A shared guard flag keeps the revert itself from being checked
 * again.
 */
package app.actions;

import android.widget.CompoundButton;
import android.widget.Switch;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Ref;

/** Reverts the switch when the callback rejects the new state. */
public final class SwitchCheckListener implements CompoundButton.OnCheckedChangeListener {
    public final Ref.BooleanRef guard;
    public final Function1 callback;
    public final Switch switchView;
    public SwitchCheckListener(Ref.BooleanRef guard, Function1 callback, Switch switchView) {
        this.guard = guard;
        this.callback = callback;
        this.switchView = switchView;
    }

    @Override
    public final void onCheckedChanged(CompoundButton button, boolean checked) {
        if (!guard.element && !((Boolean) callback.invoke(Boolean.valueOf(checked))).booleanValue()) {
            // setChecked fires this listener again, and the raised guard makes that nested call
            // skip the callback.
            guard.element = true;
            switchView.setChecked(!checked);
            guard.element = false;
        }
    }
}
