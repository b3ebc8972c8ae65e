/*
 * Keeps a label in step with a seek bar and reports value changes through two callbacks: onChange
 * for each user-made step, and onRelease for a committed value. The shared tracking flag is set
 * while a finger drags the bar, and it decides whether a user change is committed at once or only
 * when the drag ends.
 */
package app.actions;

import android.widget.SeekBar;
import android.widget.TextView;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;

public final class SeekBarListener implements SeekBar.OnSeekBarChangeListener {
    /**
     * The flag is passed in, so whoever built the listener holds the same flag.
     */
    public final Ref.BooleanRef tracking;
    public final TextView label;
    public final Function1 formatter;
    public final Function1 onChange;
    public final Function1 onRelease;

    public SeekBarListener(Ref.BooleanRef tracking, TextView label, Function1 formatter, Function1 onChange, Function1 onRelease) {
        this.tracking = tracking;
        this.label = label;
        this.formatter = formatter;
        this.onChange = onChange;
        this.onRelease = onRelease;
    }

    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        Intrinsics.checkNotNullParameter(seekBar, "bar");
        // The label is updated for every change, including ones made by code where fromUser is
        // false; those trigger no callbacks.
        this.label.setText((CharSequence) this.formatter.invoke(Integer.valueOf(progress)));
        if (fromUser) {
            this.onChange.invoke(Integer.valueOf(progress));
            // Changes made without dragging (e.g. keys) are committed right away.
            if (!this.tracking.element) {
                this.onRelease.invoke(Integer.valueOf(progress));
            }
        }
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {
        Intrinsics.checkNotNullParameter(seekBar, "bar");
        this.tracking.element = true;
        seekBar.requestFocus();
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) {
        Intrinsics.checkNotNullParameter(seekBar, "bar");
        this.tracking.element = false;
        // During a drag onChange fires for each step, but onRelease fires only here, once, with
        // the final progress; dragging from 10 to 40 ends with onRelease(40).
        this.onRelease.invoke(Integer.valueOf(seekBar.getProgress()));
    }
}
