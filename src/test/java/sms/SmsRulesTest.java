/*
 * Checks the SMS rules in three tests. The first checks that SmsCallback status URIs round-trip
 * and that a wrong kind, wrong-case id, other token, extra path or null parse to nothing. The
 * second feeds per-part sent and delivery results through StatusIntentHandler and checks the
 * merged TextMessage, its settled flag and its status text. The third checks AddressNormalizer, a
 * send refused for a bad number, and which sms: and smsto: intents HerdUtils.parseSmsIntent turns
 * into a Draft. The helpers build parts, status-report intents from the SmsRadio stub, and the
 * callback for each result.
 */
package sms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.telephony.SmsManager;

import app.json.HerdUtils;
import dev.dalsavik.App;

import java.util.Arrays;
import java.util.UUID;

import kotlin.jvm.internal.Ref;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import stubs.radio.SmsRadio;

/** The rules J24 rests on: status callback URIs, merging part results into a text, numbers and sms: links. */
@RunWith(RobolectricTestRunner.class)
public class SmsRulesTest {
    /**
     * Random UUIDs come out in lower case, so upper-casing id makes it differ and its URI must not
     * parse.
     */
    private final String id = UUID.randomUUID().toString();
    private final String token = UUID.randomUUID().toString();

    @Test
    public void callbackUrisCarryTheTextAndAnyPart() {
        // The kind decides the flag: "sent" parses with false, "delivery" with true.
        assertEquals(new SmsCallback(id, token, 0, false), SmsCallback.parse(SmsCallback.uri("sent", id, token, 0)));
        // A 1600-character text has more than ten parts: part 12 must still match.
        assertEquals(new SmsCallback(id, token, 12, true), SmsCallback.parse(SmsCallback.uri("delivery", id, token, 12)));
        // "read" is not a known kind, so parse gives null.
        assertNull(SmsCallback.parse(SmsCallback.uri("read", id, token, 1)));
        assertNull(SmsCallback.parse(SmsCallback.uri("sent", id.toUpperCase(), token, 1)));
        assertNull(SmsCallback.parse(SmsCallback.uri("sent", id, "token", 1)));
        assertNull(SmsCallback.parse(SmsCallback.uri("sent", id, token, 1) + "/x"));
        assertNull(SmsCallback.parse(null));
    }

    @Test
    public void partResultsMergeIntoTheText() {
        TextMessage text = new TextMessage(id, token, "+15550102030", "long text",
                Arrays.asList(part(0), part(1), part(2)), 0L, false, true);
        // The handler sets settled once every part has a final send result.
        Ref.BooleanRef settled = new Ref.BooleanRef();

        // Part 0 is sent while parts 1 and 2 still wait, so nothing is settled and the status is
        // "Sending…".
        text = apply(text, "sent", 0, Activity.RESULT_OK, new Intent(), settled);
        assertEquals(SendState.SENT, text.items.get(0).state);
        assertFalse(settled.element);
        assertEquals("Sending…", text.statusText());

        // A generic failure with errorCode 38 marks only part 1 as failed and keeps the 38; part 2
        // is not touched.
        text = apply(text, "sent", 1, SmsManager.RESULT_ERROR_GENERIC_FAILURE, new Intent().putExtra("errorCode", 38), settled);
        assertEquals(SendState.FAILED, text.items.get(1).state);
        assertEquals(Integer.valueOf(38), text.items.get(1).errorCode);
        assertEquals(SendState.WAITING, text.items.get(2).state);
        assertFalse(settled.element);

        // The last part's result settles the text; one failed part is enough to make the status
        // "Not sent · tap to retry".
        text = apply(text, "sent", 2, Activity.RESULT_OK, new Intent(), settled);
        assertTrue(settled.element);
        assertNull(text.items.get(2).errorCode);
        assertEquals("Not sent · tap to retry", text.statusText());

        // Delivery reports: the status report PDU decides; a report that is not RESULT_OK says nothing.
        text = apply(text, "delivery", 0, Activity.RESULT_OK, report(SmsRadio.DELIVERED), settled);
        text = apply(text, "delivery", 1, Activity.RESULT_OK, report(SmsRadio.NOT_DELIVERED), settled);
        text = apply(text, "delivery", 2, Activity.RESULT_CANCELED, report(SmsRadio.DELIVERED), settled);
        assertEquals(DeliveryState.DELIVERED, text.items.get(0).delivery);
        assertEquals(DeliveryState.FAILED, text.items.get(1).delivery);
        assertEquals(DeliveryState.UNKNOWN, text.items.get(2).delivery);
        // A delivery report leaves the send state as it was.
        assertEquals(SendState.SENT, text.items.get(0).state);

        // Two parts, both sent, give "Sent".
        TextMessage other = new TextMessage(id, token, "+15550102030", "hi", Arrays.asList(part(0), part(1)), 0L, false, true);
        other = apply(other, "sent", 0, Activity.RESULT_OK, new Intent(), settled);
        other = apply(other, "sent", 1, Activity.RESULT_OK, new Intent(), settled);
        assertEquals("Sent", other.statusText());
        other = apply(other, "delivery", 0, Activity.RESULT_OK, report(SmsRadio.DELIVERED), settled);
        // STILL_TRYING leaves part 1 pending; the later DELIVERED for the same part replaces it,
        // and with every part delivered the status becomes "Delivered".
        other = apply(other, "delivery", 1, Activity.RESULT_OK, report(SmsRadio.STILL_TRYING), settled);
        assertEquals(DeliveryState.PENDING, other.items.get(1).delivery);
        assertEquals("Sent · delivery pending", other.statusText());
        other = apply(other, "delivery", 1, Activity.RESULT_OK, report(SmsRadio.DELIVERED), settled);
        assertEquals("Delivered", other.statusText());
    }

    @Test
    public void numbersAndSmsLinksAreCheckedBeforeAnythingIsSent() throws Exception {
        // Spaces, brackets, dashes, slashes and dots are dropped; a leading + is kept.
        assertEquals("+15550102030", AddressNormalizer.normalize("+1 (555) 010-2030"));
        assertEquals("03012345678", AddressNormalizer.normalize("0301/234.5678"));
        // Refused: letters, only two digits, a second +, empty input, sixteen digits, and a #.
        for (String bad : new String[] {"55-12ab", "12", "+1+5550102030", "", "1234567890123456", "555 010 2030#"}) {
            assertNull(bad, AddressNormalizer.normalize(bad));
        }
        // The stub radio records each send, so SmsRadio.last being null below shows nothing
        // reached it.
        SmsRadio.install();
        App app = (App) RuntimeEnvironment.getApplication();
        String[] answer = new String[1];
        app.getSms().send(new Draft("55-12ab", "hi"), (sent, line) -> {
            answer[0] = sent + " " + line;
            return kotlin.Unit.INSTANCE;
        });
        // The result callback runs on the main looper, so the looper is idled before answer[0] is
        // read.
        ShadowLooper.idleMainLooper();
        assertEquals("false That number is not valid. Nothing was sent.", answer[0]);
        assertNull(SmsRadio.last(app));

        // The address of an smsto: link is normalized, and its percent-encoded body is decoded.
        assertEquals(new Draft("+15550102030", "Hi there"), link(Intent.ACTION_SENDTO, "smsto:+1%20555%20010%202030?body=Hi%20there"));
        // The sms_body extra is used in place of the body in the URI.
        assertEquals(new Draft("5550102", "from the extra"),
                HerdUtils.parseSmsIntent(new Intent(Intent.ACTION_SENDTO, Uri.parse("sms:5550102?body=x")).putExtra("sms_body", "from the extra")));
        // A link without a body gives an empty body, not null.
        assertEquals(new Draft("5550102", ""), link(Intent.ACTION_SENDTO, "sms:5550102"));
        // Refused: a VIEW action, letters in the number, a query part other than body, a scheme
        // other than sms/smsto, an attached stream, and a body of 1601 characters.
        assertNull(link(Intent.ACTION_VIEW, "sms:5550102"));
        assertNull(link(Intent.ACTION_SENDTO, "smsto:55ab02"));
        assertNull(link(Intent.ACTION_SENDTO, "smsto:5550102?body=a&cc=b"));
        assertNull(link(Intent.ACTION_SENDTO, "mailto:5550102"));
        assertNull(HerdUtils.parseSmsIntent(new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:5550102")).putExtra(Intent.EXTRA_STREAM, Uri.parse("content://x/1"))));
        assertNull(HerdUtils.parseSmsIntent(new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:5550102")).putExtra("sms_body", "x".repeat(1601))));
    }

    /**
     * Each part starts waiting, with unknown delivery and no error code.
     */
    private static MessageItem part(int index) {
        return new MessageItem(index, SendState.WAITING, DeliveryState.UNKNOWN, null, null);
    }

    /**
     * Wraps a 3GPP status-report PDU from the stub radio, carrying this status, in the "pdu" and
     * "format" extras that a delivery report carries.
     */
    private static Intent report(int status) {
        return new Intent().putExtra("pdu", SmsRadio.statusReportPdu("+15550102030", status)).putExtra("format", "3gpp");
    }

    /**
     * Builds the callback from the text's own id and token, so it always matches the text. The
     * handler returns a new TextMessage, so callers reassign text after each call.
     */
    private static TextMessage apply(TextMessage text, String kind, int part, int code, Intent intent, Ref.BooleanRef settled) {
        SmsCallback callback = SmsCallback.parse(SmsCallback.uri(kind, text.id, text.token, part));
        return (TextMessage) new StatusIntentHandler(intent, callback, code, null, settled).invoke(text);
    }

    private static Draft link(String action, String uri) {
        return HerdUtils.parseSmsIntent(new Intent(action, Uri.parse(uri)));
    }
}
