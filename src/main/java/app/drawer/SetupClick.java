package app.drawer;

import android.view.View;

import dev.dalsavik.herdr.ui.SetupActivity;

/** Taps of the setup screen: 0 get started (network step), 1 skip practice (open the herd), 2 skip pairing. */
public final class SetupClick implements View.OnClickListener {
    private final SetupActivity activity;
    private final int kind;

    public SetupClick(SetupActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public void onClick(View view) {
        switch (kind) {
            case 0:
                activity.setStep(SetupStep.NETWORK);
                break;
            default:
                activity.openHerd();
                break;
        }
    }
}
