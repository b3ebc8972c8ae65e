/*
 * Receives a Receipt and reports it through the activity's showMessage. Mode 0 reports every
 * outcome; any other mode stays silent for ACCEPTED receipts and reports the rest.
 */
package app.drawer;

import dev.dalsavik.herdr.ui.TerminalActivity;

import kotlin.jvm.functions.Function1;
import app.terminal.Receipt;
import app.terminal.ReceiptStatus;

import kotlin.Unit;
import kotlin.jvm.internal.Intrinsics;

public final class ResultHandler implements Function1 {
    public final int mode;
    public final TerminalActivity activity;

    public ResultHandler(TerminalActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final Object invoke(Object result) {
        Unit unit = Unit.INSTANCE;
        TerminalActivity activity = this.activity;
        // The cast comes before the null check, so a non-Receipt argument throws
        // ClassCastException, and a null one fails the later checkNotNullParameter.
        Receipt r = (Receipt) result;
        switch (this.mode) {
            case 0:
                Intrinsics.checkNotNullParameter(r, "r");
                activity.showMessage(HerdrActivity.describeOutcome(r));
                return unit;
            default:
                Intrinsics.checkNotNullParameter(r, "r");
                if (r.status != ReceiptStatus.ACCEPTED) {
                    activity.showMessage(HerdrActivity.describeOutcome(r));
                }
                return unit;
        }
    }
}
