package app.drawer;

import dev.dalsavik.herdr.ui.QrScanActivity;

/** Shows a scanner hint on the main thread: 1 for a code that is not a pairing code. */
public final class ShowHintRunnable implements Runnable {
    private final QrScanActivity activity;
    private final int kind;

    public ShowHintRunnable(QrScanActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (kind == 1) activity.showHint("That code isn’t a Herdr pairing code.");
        else activity.showHint("Point the camera at the code on the computer.");
    }
}
