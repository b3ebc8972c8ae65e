/*
 * Ends a broadcast that was kept open with goAsync by calling finish on its PendingResult when
 * invoked. The kind names the receiver it serves, but all three branches end the same way.
 */
package sms;

import android.content.BroadcastReceiver;

import dev.dalsavik.messages.MmsNoticeReceiver;
import dev.dalsavik.messages.SmsIncomingReceiver;
import dev.dalsavik.messages.SmsStatusReceiver;

public final class PendingResultFinisher implements kotlin.jvm.functions.Function0 {
    public final BroadcastReceiver.PendingResult pendingResult;
    public final int kind;

    public PendingResultFinisher(BroadcastReceiver.PendingResult pendingResult, int kind) {
        this.kind = kind; this.pendingResult = pendingResult;
    }

    @Override
    public final Object invoke() {
        kotlin.Unit unit = kotlin.Unit.INSTANCE;
        BroadcastReceiver.PendingResult result = pendingResult;
        switch (kind) {
            case 0: {
                int id = MmsNoticeReceiver.ID;
                // finish must run only once for each PendingResult, because Android throws
                // IllegalStateException on a second call.
                result.finish();
                return unit;
            }
            case 1: {
                int id = SmsIncomingReceiver.ID;
                result.finish();
                return unit;
            }
            default: {
                int id = SmsStatusReceiver.ID;
                result.finish();
                return unit;
            }
        }
    }
}
