/*
 * Robolectric tests drive the Messages screen against an SmsRadio stub that records outgoing texts
 * and can inject sent, delivery and incoming events. Each test acts on the screen, then polls with
 * await, which idles the main looper so broadcasts and posted updates land, until the screen or
 * the notification manager shows the expected result. find matches a TextView by its exact text
 * anywhere under the window, whether shown or not; shows and click build on it.
 */
package dev.dalsavik.messages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import dev.dalsavik.App;

import java.util.function.Supplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import stubs.radio.SmsRadio;

/** J24: Messages sends a text (the keyboard's send action) through the radio and follows its status; received texts show and notify. */
@RunWith(RobolectricTestRunner.class)
public class MessagesTest {

    private App app;

    @Before
    public void setUp() {
        app = (App) RuntimeEnvironment.getApplication();
        // Installed before any screen opens, so every send in the test is captured by the stub.
        SmsRadio.install();
    }

    @Test
    public void textFromAnSmstoLinkIsSentAndItsStatusFollowed() throws Exception {
        // An smsto link with URL-encoded spaces and parentheses; the screen takes the recipient
        // and the draft body from it.
        Intent link = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:+1%20(555)%20010-2030?body=On%20my%20way"));
        MessagesActivity screen = Robolectric.buildActivity(MessagesActivity.class, link).setup().get();
        // The keyboard's send action on the text field, as the keyboard presses it.
        EditText field = (EditText) find(screen.getWindow().getDecorView(), "On my way");
        // The send action goes through the field's input connection, the same route a keyboard's
        // send key takes.
        field.onCreateInputConnection(new EditorInfo()).performEditorAction(EditorInfo.IME_ACTION_SEND);

        // SmsRadio.last gives null until a text has been sent, so await keeps polling until then.
        SmsRadio.Sent text = await(() -> SmsRadio.last(app), "nothing reached the radio");
        // "+1 (555) 010-2030" becomes "+15550102030": spaces, parentheses and dashes are removed.
        assertEquals("+15550102030", text.to);
        assertEquals("On my way", text.parts.get(0));
        // The check gives true or null because await waits for a non-null value.
        await(() -> shows(screen, "Sending…") ? true : null, "the conversation does not show the text");

        // Reports part 0 sent successfully; the screen must then show Sent and no longer Sending….
        SmsRadio.reportSent(app, text, 0, true, 0);
        await(() -> shows(screen, "Sent") && !shows(screen, "Sending…") ? true : null, "the sent result does not show");
        SmsRadio.reportDelivery(app, text, 0, SmsRadio.DELIVERED);
        await(() -> shows(screen, "Delivered") ? true : null, "the delivery report does not show");
    }

    @Test
    public void receivedTextShowsInItsThreadWithANotification() throws Exception {
        MessagesActivity screen = Robolectric.buildActivity(MessagesActivity.class).setup().get();
        SmsRadio.receive(app, "+15550102030", "Are you there?");

        await(() -> shows(screen, "Are you there?") ? true : null, "the received text is not in the threads");
        // Polls until notification 204 is posted and returns it for the text check.
        Notification note = await(() -> shadowOf(app.getSystemService(NotificationManager.class)).getNotification(204),
                "no notification 204");
        assertEquals("Are you there?", note.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // The thread row's label carries a leading marker; click climbs from the text to the
        // clickable row.
        click(screen, "● +15550102030");
        // Opening the conversation must cancel notification 204.
        await(() -> shadowOf(app.getSystemService(NotificationManager.class)).getNotification(204) == null ? true : null,
                "opening the conversation leaves the notification");
    }

    /**
     * Returns the first non-null value the check gives within 10 seconds, idling the main looper
     * before each try; on timeout it fails with the given message.
     */
    private static <T> T await(Supplier<T> check, String failure) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            T value = check.get();
            if (value != null) return value;
            Thread.sleep(20);
        }
        throw new AssertionError(failure);
    }

    private static boolean shows(MessagesActivity screen, String text) {
        return find(screen.getWindow().getDecorView(), text) != null;
    }

    private static void click(MessagesActivity screen, String label) {
        View view = find(screen.getWindow().getDecorView(), label);
        assertNotNull("nothing labelled " + label, view);
        while (!view.isClickable()) view = (View) view.getParent();
        view.performClick();
    }

    private static View find(View view, String text) {
        // Exact text match; unlike the visibility-aware lookups in the other tests, hidden views
        // can match here.
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
