package app.drawer;

import dev.dalsavik.herdr.ui.TerminalActivity;

import kotlin.jvm.functions.Function1;
import app.terminal.Receipt;
import app.terminal.ReceiptStatus;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.internal.Intrinsics;

/**
 * Mode 0 always shows the outcome. Any other mode stays silent when the receipt is ACCEPTED and
 * shows the outcome otherwise.
 */
public final class ResultHandler implements Function1 {
    public final int mode;
    public final TerminalActivity activity;

    public ResultHandler(TerminalActivity terminalActivity, int i) {
        this.mode = i;
        this.activity = terminalActivity;
    }

    @Override
    public final Object invoke(Object p0) {
        Unit unit = Unit.INSTANCE;
        TerminalActivity activity = this.activity;
        int i = this.mode;
        // The cast runs before the mode check. A non-Receipt throws ClassCastException, and null
        // fails the following parameter check.
        Receipt r = (Receipt) p0;
        switch (i) {
            case 0:
                List list = TerminalActivity.EXTRA_KEYS;
                Intrinsics.checkNotNullParameter(r, "r");
                activity.showMessage(VoiceActivity.describeOutcome(r));
                return unit;
            default:
                List list2 = TerminalActivity.EXTRA_KEYS;
                Intrinsics.checkNotNullParameter(r, "r");
                if (r.status != ReceiptStatus.ACCEPTED) {
                    activity.showMessage(VoiceActivity.describeOutcome(r));
                }
                return unit;
        }
    }
}
