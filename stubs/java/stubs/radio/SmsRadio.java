// Stand-in for a device: the phone's SMS radio and the network behind it. Under Robolectric the texts
// the app hands to SmsManager land in its shadow; this picks them up and answers as the radio would:
// each part's sent result (the sent PendingIntent fired with a result code and "errorCode"), each
// part's delivery report (the delivery PendingIntent with a 3GPP SMS-STATUS-REPORT PDU in "pdu" and
// "format"), and received texts (an SMS_DELIVER broadcast carrying SMS-DELIVER PDUs, as the telephony
// stack sends to the default SMS app). Only for tests and the start runner.
package stubs.radio;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.provider.Telephony;
import android.telephony.SmsManager;

import android.os.IInterface;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;

import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowSmsManager;

import static org.robolectric.Shadows.shadowOf;

public final class SmsRadio {
    /** One text handed to the radio: the number, its parts and their status PendingIntents. */
    public static final class Sent {
        public final String to;
        public final List<String> parts;
        final List<PendingIntent> sentIntents;
        final List<PendingIntent> deliveryIntents;

        Sent(String to, List<String> parts, List<PendingIntent> sentIntents, List<PendingIntent> deliveryIntents) {
            this.to = to;
            this.parts = parts;
            this.sentIntents = sentIntents;
            this.deliveryIntents = deliveryIntents;
        }
    }

    /** TP-ST values of a status report (3GPP TS 23.040 9.2.3.15). */
    public static final int DELIVERED = 0x00;
    public static final int STILL_TRYING = 0x20;
    public static final int NOT_DELIVERED = 0x41;

    private static final List<Sent> sent = new ArrayList<>();
    private static int messageReference;

    private SmsRadio() {
    }

    /**
     * Puts the radio in the device: the SMS service ("isms") that SmsManager asks for the
     * subscription and the message format before it splits a text into parts. Its calls answer the
     * way a phone with one GSM SIM does (subscription 1, no IMS); sends go to the SmsManager shadow.
     * Texts sent before are forgotten.
     */
    public static void install() {
        reset();
        Class<?> sms;
        try {
            sms = Class.forName("com.android.internal.telephony.ISms");
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        android.os.Binder binder = new android.os.Binder();
        Object service = Proxy.newProxyInstance(sms.getClassLoader(), new Class<?>[] {sms}, (proxy, method, args) -> {
            switch (method.getName()) {
                case "getPreferredSmsSubscription": return 1;
                case "asBinder": return binder;
                case "toString": return "SMS radio stand-in";
                case "hashCode": return System.identityHashCode(proxy);
                case "equals": return proxy == args[0];
                default: return defaultValue(method.getReturnType());
            }
        });
        @SuppressWarnings("unchecked")
        Class<? extends IInterface> type = (Class<? extends IInterface>) sms;
        ShadowServiceManager.addBinderService("isms", type, (IInterface) service);
    }

    private static Object defaultValue(Class<?> type) {
        if (type == boolean.class) return false;
        if (type == int.class) return 0;
        if (type == long.class) return 0L;
        return null;
    }

    /** Every text sent since the last {@link #reset()}, oldest first (picks up new ones first). */
    public static synchronized List<Sent> sent(Context context) {
        for (SmsManager manager : managers(context)) {
            ShadowSmsManager shadow = shadowOf(manager);
            ShadowSmsManager.TextSmsParams single = shadow.getLastSentTextMessageParams();
            if (single != null) {
                shadow.clearLastSentTextMessageParams();
                sent.add(new Sent(single.getDestinationAddress(), Collections.singletonList(single.getText()),
                        Collections.singletonList(single.getSentIntent()), Collections.singletonList(single.getDeliveryIntent())));
            }
            ShadowSmsManager.TextMultipartParams multi = shadow.getLastSentMultipartTextMessageParams();
            if (multi != null) {
                shadow.clearLastSentMultipartTextMessageParams();
                sent.add(new Sent(multi.getDestinationAddress(), new ArrayList<>(multi.getParts()),
                        new ArrayList<>(multi.getSentIntents()), new ArrayList<>(multi.getDeliveryIntents())));
            }
        }
        return new ArrayList<>(sent);
    }

    /** The text sent last, or null when nothing was sent. */
    public static Sent last(Context context) {
        List<Sent> all = sent(context);
        return all.isEmpty() ? null : all.get(all.size() - 1);
    }

    public static synchronized void reset() {
        sent.clear();
        ShadowSmsManager.reset();
    }

    /**
     * The radio's sent result for one part: RESULT_OK when {@code ok}, otherwise
     * RESULT_ERROR_GENERIC_FAILURE with the modem's {@code errorCode}.
     */
    public static void reportSent(Context context, Sent text, int part, boolean ok, int errorCode) {
        Intent fill = new Intent();
        if (!ok) fill.putExtra("errorCode", errorCode);
        fire(context, text.sentIntents.get(part), ok ? Activity.RESULT_OK : SmsManager.RESULT_ERROR_GENERIC_FAILURE, fill);
    }

    /** The network's delivery report for one part, with status {@code status} (TP-ST). */
    public static void reportDelivery(Context context, Sent text, int part, int status) {
        Intent fill = new Intent().putExtra("pdu", statusReportPdu(text.to, status)).putExtra("format", "3gpp");
        fire(context, text.deliveryIntents.get(part), Activity.RESULT_OK, fill);
    }

    /**
     * A text from {@code from} arrives, one PDU per 67 characters: SMS_RECEIVED goes to the apps
     * allowed to receive texts and, when the app is the default SMS app, SMS_DELIVER goes to it too.
     */
    public static void receive(Context context, String from, String body) {
        List<byte[]> pdus = new ArrayList<>();
        for (int start = 0; start < body.length() || start == 0; start += 67) {
            pdus.add(deliverPdu(from, body.substring(start, Math.min(body.length(), start + 67))));
        }
        shadowOf((android.app.Application) context.getApplicationContext()).grantPermissions("android.permission.BROADCAST_SMS");
        List<String> actions = new ArrayList<>();
        if (context.getPackageName().equals(Telephony.Sms.getDefaultSmsPackage(context))) actions.add(Telephony.Sms.Intents.SMS_DELIVER_ACTION);
        actions.add(Telephony.Sms.Intents.SMS_RECEIVED_ACTION);
        for (String action : actions) {
            context.sendBroadcast(new Intent(action)
                    .setPackage(context.getPackageName())
                    .putExtra("pdus", pdus.toArray(new Object[0]))
                    .putExtra("format", "3gpp"));
        }
    }

    /** Sends the PendingIntent as the radio does: {@code fill}'s extras filled in, {@code code} as the result code. */
    private static void fire(Context context, PendingIntent intent, int code, Intent fill) {
        if (intent == null) return;
        try {
            intent.send(context, code, fill);
        } catch (PendingIntent.CanceledException e) {
            throw new IllegalStateException("the app's status PendingIntent was cancelled", e);
        }
    }

    private static List<SmsManager> managers(Context context) {
        List<SmsManager> list = new ArrayList<>();
        SmsManager service = context.getSystemService(SmsManager.class);
        if (service != null) list.add(service);
        @SuppressWarnings("deprecation")
        SmsManager fallback = SmsManager.getDefault();
        if (!list.contains(fallback)) list.add(fallback);
        return list;
    }

    // ---- PDUs (3GPP TS 23.040), built as the network would ---------------------------------------

    /** SMS-DELIVER from {@code from}: no SMSC, UCS-2 text (up to 70 characters). */
    public static byte[] deliverPdu(String from, String text) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0x00); // no SMSC address
        out.write(0x04); // TP-MTI SMS-DELIVER, no more messages
        writeAddress(out, from);
        out.write(0x00); // TP-PID
        out.write(0x08); // TP-DCS: UCS-2
        writeTimestamp(out);
        byte[] data = text.getBytes(StandardCharsets.UTF_16BE);
        out.write(data.length);
        out.write(data, 0, data.length);
        return out.toByteArray();
    }

    /** SMS-STATUS-REPORT for a text to {@code to} with TP-ST {@code status}. */
    public static byte[] statusReportPdu(String to, int status) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0x00); // no SMSC address
        out.write(0x06); // TP-MTI SMS-STATUS-REPORT, no more messages
        synchronized (SmsRadio.class) {
            out.write(messageReference++ & 0xff); // TP-MR
        }
        writeAddress(out, to);
        writeTimestamp(out); // TP-SCTS
        writeTimestamp(out); // TP-DT
        out.write(status); // TP-ST
        return out.toByteArray();
    }

    private static void writeAddress(ByteArrayOutputStream out, String number) {
        boolean international = number.startsWith("+");
        String digits = number.replaceAll("[^0-9]", "");
        out.write(digits.length());
        out.write(international ? 0x91 : 0x81);
        writeSemiOctets(out, digits);
    }

    private static void writeTimestamp(ByteArrayOutputStream out) {
        Calendar now = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        writeSemiOctets(out, String.format("%02d%02d%02d%02d%02d%02d00", now.get(Calendar.YEAR) % 100, now.get(Calendar.MONTH) + 1,
                now.get(Calendar.DAY_OF_MONTH), now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE), now.get(Calendar.SECOND)));
    }

    /** Digits two to an octet, low nibble first, padded with F. */
    private static void writeSemiOctets(ByteArrayOutputStream out, String digits) {
        for (int i = 0; i < digits.length(); i += 2) {
            int low = digits.charAt(i) - '0';
            int high = i + 1 < digits.length() ? digits.charAt(i + 1) - '0' : 0x0f;
            out.write((high << 4) | low);
        }
    }
}
