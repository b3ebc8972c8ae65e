/*
 * Exercises push-to-talk and read-aloud end to end under Robolectric. setUp starts
 * HermesStubServer and SpeechStubServer, points the connection, transcription and speech settings
 * at them, opens Home, resets SideButton, creates PttService and makes ToneMicrophone produce a
 * tone at level 0.3. Tests press through the side-button reader, Home's send button or
 * service.setPressed, then use run and await to advance the real clock and the main looper's clock
 * together, so work timed by either clock can proceed. Results are read from the chat history, the
 * turn state's phase and note, and the requests and socket messages the speech server logged.
 * tearDown clears the audio route override, destroys the service and stops the microphone and both
 * servers.
 */
package dev.dalsavik;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import app.actions.VoiceState;
import android.widget.EditText;
import android.widget.TextView;

import app.actions.VoiceState;
import app.chat.ChatMessage;
import app.chat.ProviderConfig;
import app.chat.ServerConfig;
import app.chat.SpeechConfig;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import stubs.button.SideButton;
import stubs.hermes.HermesStubServer;
import stubs.mic.ToneMicrophone;
import stubs.speech.SpeechStubServer;

/**
 * J6 push-to-talk (side button clip, realtime dictation) and J7 read aloud, against the Hermes and
 * speech stand-ins, with the tone microphone and the side-button stand-in; then the rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class PushToTalkTest {
    /**
     * Zero delay makes both servers stream their deltas without pausing between them.
     */
    private final HermesStubServer hermes = new HermesStubServer().setDeltaDelayMs(0);
    private final SpeechStubServer speech = new SpeechStubServer().setDeltaDelayMs(0);
    private App app;
    private HomeActivity home;
    private ServiceController<PttService> controller;
    private PttService service;

    @Before
    public void setUp() throws Exception {
        String hermesUrl = hermes.start() + "/v1";
        String speechUrl = speech.start() + "/v1";
        app = (App) RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions("android.permission.RECORD_AUDIO");
        // All three settings point at the local servers; speech is switched on against the speech
        // URL, while its existing model and voice are kept.
        app.getStore().update(c -> c.withConnection(new ServerConfig(hermesUrl, "key", c.connection.model, c.connection.name, c.connection.provider))
                .withTranscription(new ProviderConfig(speechUrl, c.transcription.model))
                .withSpeech(new SpeechConfig(true, new ProviderConfig(speechUrl, c.speech.server.model), c.speech.voice)));
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // SideButton holds static press state, so it is reset for each test.
        SideButton.reset();
        controller = Robolectric.buildService(PttService.class).create();
        service = controller.get();
        // This 0.3 level is the one the transcript later reports as at level 0.30.
        ToneMicrophone.speak(0.3f);
    }

    @After
    public void tearDown() {
        // Passing null clears any override of the audio route check.
        audio.AudioRouteCheck.setOverride(null);
        controller.destroy();
        ToneMicrophone.off();
        hermes.stop();
        speech.stop();
    }

    @Test
    public void heldSideButtonSendsTheClipsTranscriptAsATurn() throws Exception {
        // startCommand starts the service's button reader; the test waits until it is reading,
        // then 300 ms more before pressing.
        controller.startCommand(0, 1);
        await(() -> service.shell.reading, "button reader");
        Thread.sleep(300);
        SideButton.press(true);
        // dictation.started turns true once the hold begins recording; 700 ms on both clocks then
        // fill the clip with tone.
        await(() -> service.dictation.started, "press held");
        run(700);
        SideButton.press(false);
        await(() -> messages().size() >= 2 && !app.getTurns().isSending(), "answered turn");
        String heard = messages().get(0).text;
        // The transcript must begin with heard and end with the 0.30 level; it takes exactly one
        // transcription request and is then answered as a turn.
        assertTrue(heard, heard.startsWith("heard ") && heard.endsWith(" at level 0.30"));
        assertEquals(HermesStubServer.replyFor(heard), messages().get(1).text);
        assertEquals(1, speech.requests("/audio/transcriptions").size());
    }

    @Test
    public void talkButtonRecordsAClipAndSendsItsTranscript() throws Exception {
        // Keyboard down and nothing typed: Home's send button is the talk button (a tap starts, a tap ends).
        View talk = home.findViewById(R.id.send);
        // Asserts the button is in talk mode before it is used as one.
        assertEquals("Talk", String.valueOf(talk.getContentDescription()));
        talk.performClick();
        await(() -> service.dictation.started, "talk started");
        run(700);
        talk.performClick();
        await(() -> messages().size() >= 2 && !app.getTurns().isSending(), "answered turn");
        assertTrue(messages().get(0).text, messages().get(0).text.startsWith("heard "));
        assertEquals(HermesStubServer.replyFor(messages().get(0).text), messages().get(1).text);
    }

    @Test
    public void liveTalkShowsTheWordsAsHeardAndSendsThemAsATurn() throws Exception {
        // The Quick controls switch turns live talk on without a headset; the talk button then talks live.
        QuickControlsActivity controls = Robolectric.buildActivity(QuickControlsActivity.class).setup().get();
        ArrayList<View> found = new ArrayList<>();
        controls.getWindow().getDecorView().findViewsWithText(found, "Live talk", View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
        // Languages are stored as a comma-separated string; the session setup below must carry
        // them as a JSON array.
        app.getStore().update(c -> c.withTranscription(new ProviderConfig(c.transcription.url, c.transcription.model, "en,fr")));
        View talk = home.findViewById(R.id.send);
        talk.performClick();
        // While the talk is still running, the turn state already holds the words heard, in the
        // LISTENING phase, with a level above 0.25 from the 0.3 tone.
        await(() -> app.getTurns().stateFlow.getValue().heard.startsWith("heard 1"), "words while speaking");
        assertEquals(VoiceState.LISTENING, app.getTurns().stateFlow.getValue().phase);
        assertTrue(app.getTurns().stateFlow.getValue().level > 0.25f);
        talk.performClick();
        await(() -> messages().size() >= 2 && !app.getTurns().isSending(), "answered turn");
        assertTrue(messages().get(0).text, messages().get(0).text.startsWith("heard "));
        assertEquals(HermesStubServer.replyFor(messages().get(0).text), messages().get(1).text);
        // The first socket message is the session setup with server_vad turn detection and the
        // last is the buffer commit; live talk makes no clip upload request.
        List<String> sent = speech.socketMessages();
        JSONObject setup = new JSONObject(sent.get(0));
        assertEquals("server_vad", setup.getJSONObject("session").getJSONObject("audio").getJSONObject("input").getJSONObject("turn_detection").getString("type"));
        assertEquals("[\"en\",\"fr\"]", setup.getJSONObject("session").getJSONObject("audio").getJSONObject("input")
                .getJSONObject("transcription").getJSONArray("languages").toString());
        assertEquals("input_audio_buffer.commit", new JSONObject(sent.get(sent.size() - 1)).getString("type"));
        assertEquals(0, speech.requests("/audio/transcriptions").size());
    }

    @Test
    public void realtimeDictationStreamsCommitsAndFillsTheInput() throws Exception {
        // null keeps the stored transcription URL, which setUp pointed at the speech server, and
        // switches to the realtime model.
        realtimeAt(null);
        app.getStore().update(c -> c.withTranscription(new ProviderConfig(c.transcription.url, c.transcription.model, "en,fr")));
        // With the keyboard marked up and a visible, focused input, the dictated words must land
        // in the field and no message may be sent.
        home.imeVisible = true;
        EditText input = home.findViewById(R.id.input);
        input.setVisibility(View.VISIBLE);
        input.requestFocus();
        hold(700);
        await(() -> input.getText().toString().startsWith("heard "), "dictated text in the input");
        // Socket order: session.update carrying the languages first, then an audio append, and a
        // commit last.
        List<String> sent = speech.socketMessages();
        assertEquals("session.update", new JSONObject(sent.get(0)).getString("type"));
        assertEquals("[\"en\",\"fr\"]", new JSONObject(sent.get(0)).getJSONObject("session").getJSONObject("audio")
                .getJSONObject("input").getJSONObject("transcription").getJSONArray("languages").toString());
        assertEquals("input_audio_buffer.append", new JSONObject(sent.get(1)).getString("type"));
        assertEquals("input_audio_buffer.commit", new JSONObject(sent.get(sent.size() - 1)).getString("type"));
        assertTrue(messages().isEmpty());
    }

    @Test
    public void readReplySpeaksTheReplyAndPlaysItsAudio() throws Exception {
        // Adds up the byte count of every audio write Robolectric's AudioTrack listener reports.
        AtomicLong played = new AtomicLong();
        ShadowAudioTrack.addAudioDataListener((track, audio, format) -> played.addAndGet(audio.length));
        // The speaker plays in real time (60 ms of speech a letter), so the reply still sounds while Home is looked at.
        stubs.speaker.WavSpeaker.install();
        // This reply has 61 characters, so the bound checked below is 61 × 60 × 48 = 175,680
        // bytes; stopping early must keep played under it.
        String reply = "read this reply aloud, slowly and all the way to its very end";
        app.getHistory().appendMessage("assistant", reply, app.getHistory().currentId(), "");
        readReply();
        await(() -> played.get() > 0, "audio played");
        // The body of the first speech request is JSON whose input is the reply text.
        JSONObject asked = new JSONObject(speech.requests("/audio/speech").get(0).text());
        assertEquals(reply, asked.getString("input"));
        // Home shows the speaking state; its stop button stops the speech and goes back to idle.
        assertEquals("Speaking · wheel sets volume", ((TextView) home.findViewById(R.id.status_text)).getText().toString());
        View stop = home.findViewById(R.id.send);
        assertEquals("Stop speech", String.valueOf(stop.getContentDescription()));
        stop.performClick();
        // Waits until the stop brings the phase back to IDLE.
        await(() -> app.getTurns().stateFlow.getValue().phase == VoiceState.IDLE, "idle after the stop");
        assertTrue(played.get() < reply.length() * 60L * 48);
    }

    @Test
    public void readReplyOverTheRepliesOwnSpeechLeavesHomeSpeaking() throws Exception {
        stubs.speaker.WavSpeaker.install();
        ((EditText) home.findViewById(R.id.input)).setText("tell me a long story about the sea and the wind and the boats");
        home.findViewById(R.id.send).performClick();
        // Waits until the reply is in and being spoken, then lets it speak for one second before
        // asking to read the reply again.
        await(() -> messages().size() >= 2 && app.getTurns().stateFlow.getValue().phase == VoiceState.SPEAKING, "reply spoken");
        run(1000);
        readReply();
        run(300);
        // Home must still show the speaking status and the stop button after Read reply starts on
        // top of the current speech.
        assertEquals("Speaking · wheel sets volume", ((TextView) home.findViewById(R.id.status_text)).getText().toString());
        assertEquals("Stop speech", String.valueOf(home.findViewById(R.id.send).getContentDescription()));
        // Stops the speech so it does not outlast the test.
        app.getTurns().stopSpeaking();
    }

    @Test
    public void readReplyIsRefusedInQuietMode() throws Exception {
        // In quiet mode Read reply only shows the toast; 300 ms later no speech request has been
        // made.
        app.getStore().update(c -> c.withQuietMode(true));
        app.getHistory().appendMessage("assistant", "a reply", app.getHistory().currentId(), "");
        readReply();
        assertEquals("Speech is unavailable while busy or quiet", ShadowToast.getTextOfLatestToast());
        run(300);
        assertTrue(speech.requests("/audio/speech").isEmpty());
    }

    @Test
    public void tooShortOrSilentClipsAreRefusedAndLongerOnesSent() throws Exception {
        // The press becomes a hold after 250 ms of the looper clock; released then, ~no audio was taken.
        service.setPressed(true);
        ShadowLooper.idleMainLooper(300, MILLISECONDS);
        service.setPressed(false);
        assertEquals("Didn't catch that", note());
        // A full 700 ms hold at level 0 is refused as well, and neither refusal reaches the
        // transcription endpoint; a 0.01 tone is quiet but still sent.
        ToneMicrophone.speak(0f);
        hold(700);
        assertEquals("Didn't catch that", note());
        assertEquals(0, speech.requests("/audio/transcriptions").size());
        ToneMicrophone.speak(0.01f);
        hold(700);
        await(() -> messages().size() >= 2, "quiet but audible clip sent");
    }

    @Test
    public void tapsRecordNothingAndADoubleTapStartsANewChat() throws Exception {
        app.getHistory().appendMessage("user", "an earlier chat", app.getHistory().currentId(), "");
        String before = app.getHistory().currentId();
        // A 100 ms press stays under the hold threshold, so no clip recorder is created; dictation
        // phase is 1 until 400 more looper milliseconds pass, then returns to 0.
        service.setPressed(true);
        ShadowLooper.idleMainLooper(100, MILLISECONDS);
        service.setPressed(false);
        assertNull(app.getTurns().clipRecorder);
        assertEquals(1, service.dictation.phase);
        ShadowLooper.idleMainLooper(400, MILLISECONDS);
        assertEquals(0, service.dictation.phase);
        // Two such taps in a row start a new chat, so the current id differs from before.
        for (int i = 0; i < 2; i++) {
            service.setPressed(true);
            ShadowLooper.idleMainLooper(100, MILLISECONDS);
            service.setPressed(false);
        }
        assertEquals(0, service.dictation.phase);
        assertNotEquals(before, app.getHistory().currentId());
    }

    @Test
    public void realtimeFailuresAreShownAsNotices() throws Exception {
        // Port 0 lets the system pick a free port; try-with-resources closes the socket after the
        // first case.
        try (ServerSocket silent = new ServerSocket(0)) {
            // A server that takes the connection but never answers: after 30 s the press fails.
            realtimeAt("http://127.0.0.1:" + silent.getLocalPort() + "/v1");
            service.setPressed(true);
            // 31 s on the looper clock passes the wait without any real waiting.
            ShadowLooper.idleMainLooper(31, SECONDS);
            assertEquals("Transcription server did not answer", note());
            service.setPressed(false);
        }
        realtimeAt(speech.baseUrl() + "/v1");
        service.setPressed(true);
        // Once held on both clocks, 120 s on the looper clock alone reaches the too-long notice.
        run(300);
        ShadowLooper.idleMainLooper(120, SECONDS);
        assertEquals("Recording is too long", note());
        service.setPressed(false);
    }

    @Test
    public void sideButtonOnTheSetupsTryItStepShowsWhatHappened() throws Exception {
        // The herdr.setup.step extra opens the setup screen on its PRACTICE step; side-button
        // holds there show a scrim or the heard text and send no chat message.
        dev.dalsavik.herdr.ui.SetupActivity setup = Robolectric.buildActivity(dev.dalsavik.herdr.ui.SetupActivity.class,
                new android.content.Intent().putExtra("herdr.setup.step", "PRACTICE")).setup().get();
        ToneMicrophone.speak(0f);
        hold(700);
        await(() -> shows(setup, "I didn’t catch that."), "nothing-sent scrim");
        ToneMicrophone.speak(0.3f);
        hold(700);
        await(() -> shows(setup, "I heard “heard "), "heard text on the step");
        assertTrue(messages().isEmpty());
    }

    @Test
    public void theOverlayOfABridgeScreenShowsTheWordsHeardWhileTheButtonIsHeld() throws Exception {
        realtimeAt(null);
        dev.dalsavik.herdr.ui.MenuActivity menu = Robolectric.buildActivity(dev.dalsavik.herdr.ui.MenuActivity.class).setup().get();
        service.setPressed(true);
        // While the button is still held in realtime mode, the words heard so far show over
        // MenuActivity and the phase is DICTATING.
        await(() -> shows(menu, "heard 1"), "the words heard so far over the menu");
        assertEquals(VoiceState.DICTATING, app.getTurns().stateFlow.getValue().phase);
        service.setPressed(false);
    }

    private static boolean shows(android.app.Activity screen, String text) {
        ArrayList<View> found = new ArrayList<>();
        // findViewsWithText matches views whose text contains the given text, ignoring case,
        // across the whole window.
        screen.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return !found.isEmpty();
    }

    /** Opens Home's menu and taps Read reply. */
    private void readReply() {
        home.findViewById(R.id.menu_button).performClick();
        ArrayList<View> found = new ArrayList<>();
        // Searches the whole window rather than only the menu sheet, then climbs to the clickable
        // row.
        home.getWindow().getDecorView().findViewsWithText(found, "Read reply", View.FIND_VIEWS_WITH_TEXT);
        View row = found.get(0);
        while (!row.isClickable()) row = (View) row.getParent();
        row.performClick();
    }

    /** Realtime mode (a realtime transcription model), at url or the current transcription URL. */
    private void realtimeAt(String url) throws Exception {
        // A null url keeps the stored transcription URL; the model is replaced with the realtime
        // one.
        app.getStore().update(c -> c.withTranscription(new ProviderConfig(url != null ? url : c.transcription.url, "stand-in-realtime")));
    }

    private void hold(long ms) throws InterruptedException {
        service.setPressed(true);
        run(ms);
        service.setPressed(false);
    }

    /** Lets ms pass on the real clock, and as much on the main looper's clock. */
    private void run(long ms) throws InterruptedException {
        long start = System.currentTimeMillis();
        // Sleeps 10 ms per step and advances the looper by the real time elapsed since the last
        // step, capped at ms; with steps ending at 12, 25 and so on, run(700) advances exactly 700
        // in total even if the last sleep overshoots.
        for (long passed = 0, now; passed < ms; passed = now) {
            Thread.sleep(10);
            now = Math.min(ms, System.currentTimeMillis() - start);
            ShadowLooper.idleMainLooper(now - passed, MILLISECONDS);
        }
    }

    private void await(BooleanSupplier done, String what) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        // The condition is checked first, so one that already holds returns at once; each pass
        // waits with run(20) so both clocks move, and a timeout reports the turn note.
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("no " + what + "; status: " + note());
            run(20);
        }
    }

    private List<ChatMessage> messages() {
        return app.getHistory().getMessages().getValue().messages;
    }

    private String note() {
        return app.getTurns().stateFlow.getValue().note;
    }
}
