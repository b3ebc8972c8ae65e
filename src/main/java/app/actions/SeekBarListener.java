package app.actions;

import android.widget.SeekBar;
import android.widget.TextView;

import app.core.Callback;
import app.core.TrackingState;

/**
 * The label follows every progress change, including changes set by code. onChange and onRelease
 * fire only for user changes.
 */
public final class SeekBarListener implements SeekBar.OnSeekBarChangeListener {
    public final TrackingState tracking;
    public final TextView label;
    public final Callback formatter;
    public final Callback onChange;
    public final Callback onRelease;

    public SeekBarListener(TrackingState tracking, TextView label, Callback formatter, Callback onChange, Callback onRelease) {
        this.tracking = tracking;
        this.label = label;
        this.formatter = formatter;
        this.onChange = onChange;
        this.onRelease = onRelease;
    }

    @Override
    public final void onProgressChanged(SeekBar seekBar, int i, boolean z) {
        M.l_2.e(seekBar, "bar");
        Integer valueOf = Integer.valueOf(i);
        this.label.setText((CharSequence) this.formatter.invoke(valueOf));
        if (z) {
            this.onChange.invoke(Integer.valueOf(i));
            // Changes made without dragging (e.g. keys) are committed right away.
            if (!this.tracking.value) {
                this.onRelease.invoke(Integer.valueOf(i));
            }
        }
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {
        M.l_2.e(seekBar, "bar");
        // Marks a drag so that onRelease waits for onStopTrackingTouch.
        this.tracking.value = true;
        seekBar.requestFocus();
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) {
        M.l_2.e(seekBar, "bar");
        this.tracking.value = false;
        // Commits the final position once the drag ends.
        this.onRelease.invoke(Integer.valueOf(seekBar.getProgress()));
    }
}
