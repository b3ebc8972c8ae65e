/*
 * Applies one sent or delivery status broadcast to the TextMessage passed to invoke and returns
 * the updated record. The SmsCallback picks the branch and the part index. A sent callback records
 * whether the result code was RESULT_OK, along with the code and any errorCode extra. A delivery
 * callback decodes the attached status-report PDU into a DeliveryState. Every call then rewrites
 * the shared settled flag from the updated items.
 */
package sms;

import android.app.Activity;
import android.content.Intent;
import android.telephony.SmsMessage;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * This applies a sent or delivery broadcast to one stored message. It also sets settled to true once
 * no part of the message is still WAITING.
 */
public final class StatusIntentHandler implements kotlin.jvm.functions.Function1 {
    /**
     * The broadcast whose errorCode, pdu and format extras are read.
     */
    public final Intent intent;
    public final SmsCallback callback;
    public final int resultCode;
    /**
     * An output flag that is written on every invoke, so whoever passed in this BooleanRef can
     * read the result.
     */
    public final kotlin.jvm.internal.Ref.BooleanRef settled;

    public StatusIntentHandler(Intent intent, SmsCallback callback, int resultCode, MessagesRepository repository, kotlin.jvm.internal.Ref.BooleanRef settled) {
        this.intent = intent;
        this.callback = callback;
        this.resultCode = resultCode;
        this.settled = settled;
    }

    @Override
    public final Object invoke(Object p) {
        TextMessage record = ((TextMessage) p);
        Intent source = intent;
        SmsCallback target = callback;
        int code = resultCode;
        // errorCode stays null when the extra is absent, so a missing code is kept apart from an
        // explicit 0.
        Integer errorCode = source.hasExtra("errorCode") ? Integer.valueOf(source.getIntExtra("errorCode", 0)) : null;
        boolean isDelivery = target.delivery;
        TextMessage updated;
        if (!isDelivery) {
            // Activity.RESULT_OK is the only result code counted as success for a sent
            // broadcast.
            boolean succeeded = code == Activity.RESULT_OK;
            int part = target.part;
            // Any code other than RESULT_OK is stored as not succeeded, along with the raw code,
            // for the callback's part.
            updated = TextMessage.copy(record, part, succeeded, code, errorCode, null, 16);
        } else {
            // Every check below that fails leaves UNKNOWN, so a delivery broadcast without a
            // usable status report is never marked delivered or failed.
            DeliveryState state = DeliveryState.UNKNOWN;
            if (code == Activity.RESULT_OK) {
                byte[] pdu = source.getByteArrayExtra("pdu");
                if (pdu != null) {
                    String format = source.getStringExtra("format");
                    // A PDU longer than 4096 bytes is not parsed at all.
                    boolean sizeOk = pdu.length <= 4096;
                    if (sizeOk) {
                        Collection formats = kotlin.collections.SetsKt.setOf(new String[]{"3gpp", "3gpp2"});
                        boolean matches = formats.contains(format);
                        if (matches) {
                            Object parsed;
                            // A parse error is caught and mapped to null, which leaves the state
                            // UNKNOWN instead of throwing from invoke.
                            try {
                                parsed = SmsMessage.createFromPdu(pdu, format);
                            } catch (Throwable throwable) {
                                parsed = kotlin.ResultKt.createFailure(throwable);
                            }
                            SmsMessage smsMessage = (SmsMessage) (!(parsed instanceof kotlin.Result.Failure) ? parsed : null);
                            if (smsMessage != null) {
                                boolean statusReportMessage = smsMessage.isStatusReportMessage();
                                int status = smsMessage.getStatus();
                                // Only status reports are read, and any other parsed message
                                // leaves the state UNKNOWN.
                                if (statusReportMessage) {
                                    formats = kotlin.collections.SetsKt.setOf(new String[]{"3gpp", "3gpp2"});
                                    matches = formats.contains(format);
                                    if (matches) {
                                        // Status 0 means delivered in both formats. Other values
                                        // are mapped only for 3gpp, so a nonzero 3gpp2 status
                                        // stays UNKNOWN.
                                        if (status == 0) state = DeliveryState.DELIVERED;
                                        else if (kotlin.jvm.internal.Intrinsics.areEqual(format, "3gpp")) {
                                            // For 3gpp, status 48 falls in 32..63 and gives
                                            // PENDING, 96 falls in 64..127 and gives FAILED, and
                                            // 16 or 200 stays UNKNOWN.
                                            matches = 32 <= status && status < 64;
                                            if (matches) state = DeliveryState.PENDING;
                                            else {
                                                matches = 64 <= status && status < 128;
                                                if (matches) state = DeliveryState.FAILED;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // The computed state is passed to updateStatus wrapped in FailureHandler kind 15 and
            // applied to the callback's part.
            app.actions.FailureHandler update = new app.actions.FailureHandler(15, state);
            int part = target.part;
            updated = record.updateStatus(part, update);
        }
        // settled is true once no part is still waiting.
        List items = updated.items;
        // A record with a null or empty item list counts as settled.
        boolean noItems = items == null || items.isEmpty();
        if (!noItems) {
            Iterator iterator = items.iterator();
            while (true) {
                boolean hasNext = iterator.hasNext();
                if (!hasNext) {
                    // The scan reached the end without finding a WAITING item, as with the states
                    // SENT and FAILED.
                    settled.element = true;
                    break;
                }
                Object next = iterator.next();
                MessageItem item = (MessageItem) next;
                SendState itemState = item.state;
                SendState waiting = SendState.WAITING;
                boolean isWaiting = itemState == waiting;
                if (isWaiting) {
                    // The first WAITING item ends the scan, so SENT followed by WAITING gives
                    // false.
                    settled.element = false;
                    break;
                }
            }
        } else {
            settled.element = true;
        }
        return updated;
    }
}
