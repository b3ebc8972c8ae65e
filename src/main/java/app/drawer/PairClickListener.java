package app.drawer;

import android.app.Activity;

import dev.dalsavik.herdr.ui.QrScanActivity;

/**
 * Buttons of the QR scanner: 0 closes it, 1 closes it asking the setup screen to type the address
 * and code instead (result code 1).
 */
public final class PairClickListener implements android.view.View.OnClickListener, kotlin.jvm.functions.Function0<kotlin.Unit> {
    private final QrScanActivity activity;
    private final int kind;

    public PairClickListener(QrScanActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public kotlin.Unit invoke() {
        if (kind == 1) activity.setResult(1);
        else activity.setResult(Activity.RESULT_CANCELED);
        activity.finish();
        return kotlin.Unit.INSTANCE;
    }

    @Override
    public void onClick(android.view.View view) {
        invoke();
    }
}
