/*
 * Sends a typed message from Home to a local HermesStubServer and checks the result in three
 * places: the chat history, the request body the server logged, and Home's rendered message list.
 * setUp starts the server with no delay between deltas and points the stored connection at it;
 * tearDown stops it. awaitMessages polls the history while idling the main looper until enough
 * messages exist and no turn is still sending.
 */
package dev.dalsavik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import app.chat.ChatMessage;
import app.chat.ServerConfig;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import stubs.hermes.HermesStubServer;

/** J2: a message typed and sent on Home is answered by the agent, and both stay in the history. */
@RunWith(RobolectricTestRunner.class)
public class HomeSendTest {

    private final HermesStubServer hermes = new HermesStubServer();
    private App app;

    @Before
    public void setUp() throws Exception {
        // start returns the server's base URL; the /v1 suffix gives the connection URL, which
        // matches the /v1/runs path checked below.
        String url = hermes.setDeltaDelayMs(0).start() + "/v1";
        app = (App) RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions("android.permission.RECORD_AUDIO");
        // update maps the current config to a new one; only URL and key change, while model, name
        // and provider are carried over.
        app.getStore().update(c -> c.withConnection(new ServerConfig(url, "key", c.connection.model, c.connection.name, c.connection.provider)));
    }

    @After
    public void tearDown() {
        hermes.stop();
    }

    @Test
    public void sentMessageGetsTheAgentsReply() throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ((EditText) home.findViewById(R.id.input)).setText("please count these **words**");
        home.findViewById(R.id.send).performClick();

        List<ChatMessage> messages = awaitMessages(2);
        assertEquals("please count these **words**", messages.get(0).text);
        assertEquals(HermesStubServer.replyFor("please count these **words**"), messages.get(1).text);
        // The first logged run request must carry the text as typed, Markdown marks included.
        assertTrue(hermes.requests("POST", "/v1/runs").get(0).body.contains("please count these **words**"));
        // The reply's Markdown shows styled, without its marks.
        ShadowLooper.idleMainLooper();
        // Child 1 of the messages view is the reply, after the sent text at child 0; its text must
        // be a Spanned for the span checks.
        Spanned shown = (Spanned) ((TextView) ((ViewGroup) home.findViewById(R.id.messages)).getChildAt(1)).getText();
        // Indexing [0] throws when no StyleSpan exists, so a bold span must be present, and its
        // range must cover exactly words.
        StyleSpan bold = shown.getSpans(0, shown.length(), StyleSpan.class)[0];
        assertEquals("words", shown.subSequence(shown.getSpanStart(bold), shown.getSpanEnd(bold)).toString());
        assertFalse(shown.toString().contains("**"));
    }

    private List<ChatMessage> awaitMessages(int count) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            List<ChatMessage> messages = app.getHistory().getMessages().getValue().messages;
            // Both checks are needed: messages can already be in the history while the turn is
            // still sending.
            if (messages.size() >= count && !app.getTurns().isSending()) return messages;
            Thread.sleep(20);
        }
        // On failure the message lists the history as it stood at the 10 s deadline.
        throw new AssertionError("no reply: " + app.getHistory().getMessages().getValue().messages);
    }
}
