package dev.dalsavik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;
import android.widget.TextView;

import app.actions.TurnState;
import app.actions.VoiceState;
import app.chat.ChatMessage;
import app.chat.ServerConfig;
import app.chat.SpeechConfig;

import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import stubs.hermes.HermesStubServer;

/** J3: while a turn runs, Home's send button stops it; and the turn rules a stop rests on. */
@RunWith(RobolectricTestRunner.class)
public class HomeStopTest {

    private final HermesStubServer hermes = new HermesStubServer();
    private App app;
    private HomeActivity home;

    @Before
    public void setUp() throws Exception {
        String url = hermes.setDeltaDelayMs(0).start() + "/v1";
        app = (App) RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions("android.permission.RECORD_AUDIO");
        app.getStore().update(c -> c.withConnection(new ServerConfig(url, "key", c.connection.model, c.connection.name, c.connection.provider))
                .withSpeech(new SpeechConfig(false, c.speech.server, c.speech.voice)));
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        hermes.stop();
    }

    @Test
    public void sendButtonStopsTheRunningTask() throws Exception {
        hermes.setDeltaDelayMs(250);
        TextView send = home.findViewById(R.id.send);
        TextView live = home.findViewById(R.id.live);
        String text = "stop this turn before all of these many words come back reversed";
        sendText(text);
        await(() -> live.getText().length() > 0 && "Stop task".contentEquals(send.getContentDescription()));
        send.performClick();

        await(() -> !app.getTurns().isSending() && "cancelled".equals(hermes.runs().get(0).status())
                && app.getHermes().state.getValue().run.isTerminal() && app.getHermes().controlDepth.get() == 0);
        TurnState state = app.getTurns().stateFlow.getValue();
        assertEquals(VoiceState.IDLE, state.phase);
        assertEquals("Stopped", state.note);
        assertEquals(1, hermes.requests("POST", "/stop").size());
        // What streamed before the stop is kept, and it is only the start of the full reply.
        List<ChatMessage> messages = app.getHistory().getMessages().getValue().messages;
        String partial = messages.get(1).text;
        assertTrue(HermesStubServer.replyFor(text).startsWith(partial));
        assertTrue(partial.length() < HermesStubServer.replyFor(text).length());

        // The stopped run does not block the next message.
        hermes.setDeltaDelayMs(0);
        sendText("and now two");
        await(() -> !app.getTurns().isSending() && app.getHistory().getMessages().getValue().messages.size() == 4);
        assertEquals(HermesStubServer.replyFor("and now two"), app.getHistory().getMessages().getValue().messages.get(3).text);
    }

    @Test
    public void turnStatesAndStopRules() throws Exception {
        // Nothing runs: stopping reports so and leaves no note.
        assertFalse(app.getTurns().stopTurn(false));
        assertEquals(VoiceState.IDLE, app.getTurns().stateFlow.getValue().phase);

        // A blank text starts no turn; a sent text thinks, then settles idle with the reply kept.
        app.getTurns().send("   ", null);
        assertFalse(app.getTurns().isSending());
        hermes.setDeltaDelayMs(100);
        app.getTurns().send("one two three", null);
        assertEquals(VoiceState.THINKING, app.getTurns().stateFlow.getValue().phase);
        assertTrue(app.getTurns().isSending());
        // A second text while the first runs is not sent.
        app.getTurns().send("four five", null);
        await(() -> !app.getTurns().isSending());
        assertEquals(VoiceState.IDLE, app.getTurns().stateFlow.getValue().phase);
        assertEquals(1, hermes.requests("POST", "/v1/runs").size());

        // A run that asks for an approval ends the turn without a reply: the text is not sent
        // again through the legacy chat, and Home's run banner asks for the approval.
        hermes.setDeltaDelayMs(0);
        app.getTurns().send("please approve this", null);
        await(() -> !app.getTurns().isSending() && "waiting_for_approval".equals(hermes.runs().get(1).status()));
        ShadowLooper.idleMainLooper();
        assertEquals(0, hermes.requests("POST", "/chat/completions").size());
        assertEquals(VoiceState.IDLE, app.getTurns().stateFlow.getValue().phase);
        TextView banner = home.findViewById(R.id.banner);
        assertTrue(banner.isShown());
        assertTrue(banner.getText().toString().startsWith("APPROVAL NEEDED"));
    }

    private void sendText(String text) {
        ((EditText) home.findViewById(R.id.input)).setText(text);
        home.findViewById(R.id.send).performClick();
    }

    private void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) return;
            Thread.sleep(20);
        }
        throw new AssertionError("timed out: " + app.getTurns().stateFlow.getValue() + " " + app.getHistory().getMessages().getValue().messages);
    }
}
