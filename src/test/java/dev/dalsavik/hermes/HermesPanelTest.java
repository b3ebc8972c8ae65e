package dev.dalsavik.hermes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import app.chat.ProviderConfig;
import app.chat.ServerConfig;
import app.chat.SessionLink;
import app.chat.SpeechConfig;
import dev.dalsavik.App;
import dev.dalsavik.HomeActivity;
import dev.dalsavik.R;
import hermes.DeviceApiServer;
import hermes.HermesRun;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import stubs.hermes.HermesStubServer;
import stubs.speech.SpeechStubServer;

/**
 * J11: the Hermes panel saves device access (refusing bad values) and acts on the current task; the
 * device API's controls work only while their switches are on.
 */
@RunWith(RobolectricTestRunner.class)
public class HermesPanelTest {
    /**
     * Sent as the bearer credential by call and stored in each device link these tests save; the
     * save test doubles it to check that a token stored elsewhere while the panel is open survives
     * the save.
     */
    static final String TOKEN = "0123456789abcdef0123456789abcdef";

    /**
     * Stub standing in for the Hermes backend; each test starts it in setUp and stops it in
     * tearDown.
     */
    private final HermesStubServer hermes = new HermesStubServer();
    private App app;

    @Before
    public void setUp() throws Exception {
        // setDeltaDelayMs(0) removes pacing between streamed parts so awaits settle quickly; "/v1"
        // is added to the base address start returns to form the API root.
        String url = hermes.setDeltaDelayMs(0).start() + "/v1";
        app = (App) RuntimeEnvironment.getApplication();
        // Port 0 asks the system for any free port; call reads the real port from serverSocket,
        // not from this field, so tests do not depend on a fixed port.
        app.getDeviceState().port = 0;
        // Only the URL and key change; model, name and provider are copied from the current
        // connection, so the other stored settings stay as they were.
        app.getStore().update(c -> c.withConnection(new ServerConfig(url, "key", c.connection.model, c.connection.name, c.connection.provider))
                .withDevice(new SessionLink(false, TOKEN, false, 20, "", true, true, false, false, false)));
    }

    @After
    public void tearDown() {
        hermes.stop();
        app.getDeviceState().clear();
    }

    @Test
    public void saveStoresDeviceAccessAndRefusesBadValues() throws Exception {
        // setup() runs create, start and resume, so the panel's views and switches exist before
        // the test sets them.
        HermesActivity panel = Robolectric.buildActivity(HermesActivity.class).setup().get();
        View root = panel.getWindow().getDecorView();
        panel.accessSwitch.setChecked(true);
        panel.relaySwitch.setChecked(true);
        panel.phoneField.setText("+1 555 0100");
        // Found through its hint; labelled returns the EditText itself because its climb to a
        // clickable parent stops at a field.
        EditText limit = (EditText) labelled(root, "Texts per day");
        limit.setText("900");
        // 900 is above the 500 ceiling named in the toast, so save is refused: the panel stays
        // open and access is not stored even though its switch is on.
        labelled(root, "Save").performClick();
        assertEquals("The daily text limit must be between 0 and 500", ShadowToast.getTextOfLatestToast());
        assertTrue(!panel.isFinishing() && !app.getStore().current().device.accessEnabled);

        // 2 lies inside 0 to 500, so the next save goes through.
        limit.setText("2");
        // A device token set up from the computer while the panel is open is kept.
        app.getStore().update(c -> c.withDevice(new SessionLink(false, TOKEN + TOKEN, false, 20, "", true, true, false, false, false)));
        // The assertions below show save merges onto the link stored now, keeping the doubled
        // token rather than the one the panel read when it opened.
        labelled(root, "Save").performClick();
        SessionLink saved = app.getStore().current().device;
        assertEquals(TOKEN + TOKEN, saved.token);
        assertTrue(panel.isFinishing() && saved.accessEnabled && saved.relayTexts);
        assertEquals(2, saved.dailyTextLimit);
        assertEquals("+1 555 0100", saved.phoneNumber);
        // Turning access on at save opens the device API at once, so its socket exists without any
        // further sync.
        assertNotNull("the device API listens once access is on", app.getDeviceState().serverSocket);
    }

    @Test
    public void waitingTaskIsApprovedThenArchived() throws Exception {
        // Sending from Home starts a run on the stub; the await then polls the Hermes state until
        // the run asks for approval.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ((EditText) home.findViewById(R.id.input)).setText("please approve this change");
        home.findViewById(R.id.send).performClick();
        await(() -> run() != null && run().approval != null);

        HermesActivity panel = Robolectric.buildActivity(HermesActivity.class).setup().get();
        View root = panel.getWindow().getDecorView();
        // Review request opens an AlertDialog whose positive button approves the waiting request.
        labelled(root, "Review request").performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> run() != null && "completed".equals(run().status));
        // Exactly one POST to the approval endpoint, so approving reached the host once.
        assertEquals(1, hermes.requests("POST", "/approval").size());
        // The result, completed after the turn ended, is saved to the chat it was asked in.
        await(() -> run().saved);
        java.util.List<app.chat.ChatMessage> chat = app.getHistory().getMessages().getValue().messages;
        // The newest chat message must equal the run's result text.
        assertEquals(run().result, chat.get(chat.size() - 1).text);
        await(() -> labelled(root, "Read result") != null);

        // Archiving clears the run from state, after which the panel drops both the result button
        // and the current task section.
        labelled(root, "Archive task record").performClick();
        await(() -> run() == null && labelled(root, "Read result") == null);
        assertNull(labelled(root, "Current task"));
    }

    @Test
    public void agentNoteShowsOnHomeUntilDismissedAndIsRefusedWhileOff() throws Exception {
        // Notes are accepted under this link; the later link differs only in the trailing
        // switches, and under it notes are refused.
        deviceAccess(new SessionLink(true, TOKEN, false, 20, "", false, true, false, false, false));
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // call adds the HTTP status to the parsed body under "code".
        assertEquals(200, call("/v1/notes", "{\"text\":\"Call the dentist at noon\"}").getInt("code"));
        // The note arrives on a server thread; idling the main looper lets the posted update reach
        // Home's note view.
        ShadowLooper.idleMainLooper();
        TextView note = home.findViewById(R.id.note);
        // endsWith, since the view may show the note text after a prefix.
        assertTrue(note.getText().toString().endsWith("Call the dentist at noon"));
        note.performClick();
        // Clicking the note opens a dialog; its positive button dismisses the note, and the looper
        // idle applies the hiding.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(View.GONE, note.getVisibility());

        deviceAccess(new SessionLink(true, TOKEN, false, 20, "", true, false, true, true, true));
        // Same path, now answered 403, and the notes store stays empty, so nothing was kept from
        // the refused call.
        assertEquals(403, call("/v1/notes", "{\"text\":\"Refused\"}").getInt("code"));
        assertTrue(app.getNotes().notes.getValue().isEmpty());
    }

    @Test
    public void deviceControlsActOnlyWhileTheirSwitchIsOn() throws Exception {
        // Separate speech stub with no delay, so the text sent for speaking can be read back from
        // its requests.
        SpeechStubServer speech = new SpeechStubServer().setDeltaDelayMs(0);
        String speechUrl = speech.start() + "/v1";
        // Speech is turned on and pointed at the stub, keeping the configured model and voice.
        app.getStore().update(c -> c.withSpeech(new SpeechConfig(true, new ProviderConfig(speechUrl, c.speech.server.model), c.speech.voice)));
        // Each row is a path and a body; a null body makes call send GET, so the second recipients
        // row reads the list instead of adding to it.
        String[][] controls = {{"/v1/speak", "{\"text\":\"Your package arrived\"}"}, {"/v1/volume", "{\"volume\":4}"},
            {"/v1/recipients", "{\"name\":\"Ana\",\"address\":\"+1 555 0199\"}"}, {"/v1/recipients", null},
            {"/v1/apps/open", "{\"package\":\"dev.dalsavik\"}"}};
        try {
            deviceAccess(new SessionLink(true, TOKEN, false, 20, "", false, true, false, false, false));
            // The path is the assertion message, naming whichever control was not refused.
            for (String[] control : controls) assertEquals(control[0], 403, call(control[0], control[1]).getInt("code"));

            deviceAccess(new SessionLink(true, TOKEN, false, 20, "", true, false, true, true, true));
            // The reply comes before the speech request is made, so the next line waits for the
            // stub to record it.
            assertTrue(call("/v1/speak", controls[0][1]).getBoolean("spoken"));
            await(() -> speech.requests("/audio/speech").size() == 1);
            assertEquals("Your package arrived", new JSONObject(speech.requests("/audio/speech").get(0).text()).getString("input"));
            assertEquals(4, call("/v1/volume", controls[1][1]).getInt("volume"));
            // The volume call must actually set the music stream, not only echo the number back.
            assertEquals(4, app.getSystemService(AudioManager.class).getStreamVolume(AudioManager.STREAM_MUSIC));
            // "+1 555 0199" comes back as "+15550199": the spaces are removed before the recipient
            // is stored.
            assertEquals("+15550199", call("/v1/recipients", controls[2][1]).getJSONArray("recipients").getJSONObject(0).getString("address"));
            assertEquals("Ana", app.getSms().recipients.loadRecipients().get(0).name);
            assertEquals(200, call("/v1/apps/open", controls[4][1]).getInt("code"));
            // Opening this app's own package starts HomeActivity, which Robolectric records as the
            // next started activity.
            assertEquals(HomeActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

            // Quiet mode still applies: the announcement is shown, not spoken (once the first one,
            // whose speaking state Home keeps while it plays, is stopped).
            app.getTurns().stopSpeaking();
            // Waits until the first announcement's turn is no longer active, so turning quiet mode
            // on is not masked by it.
            await(() -> !app.getTurns().isActive());
            app.getStore().update(c -> c.withQuietMode(true));
            assertFalse(call("/v1/speak", "{\"text\":\"Quiet please\"}").getBoolean("spoken"));
            assertEquals("Quiet please", app.getTurns().stateFlow.getValue().note);
            // Still one speech request, so the quiet announcement never reached the speech server.
            assertEquals(1, speech.requests("/audio/speech").size());
        } finally {
            // Runs even when an assertion fails, so speech playback and the speech stub do not
            // carry into other tests.
            app.getTurns().stopSpeaking();
            speech.stop();
        }
    }

    /** Saves the device link and opens (or closes) the device API to follow it. */
    private void deviceAccess(SessionLink link) throws Exception {
        app.getStore().update(c -> c.withDevice(link));
        // Brings the listening socket in line with the link just saved, so the following calls
        // meet the rules of that link.
        DeviceApiServer.sync(app);
    }

    /** Calls the device API as the agent does (POST with a body, else GET); the answer with its "code". */
    private JSONObject call(String path, String body) throws Exception {
        // The port comes from the live socket, which is why setUp can leave the configured port at
        // 0.
        HttpURLConnection call = (HttpURLConnection) new URL("http://127.0.0.1:" + app.getDeviceState().serverSocket.getLocalPort() + path).openConnection();
        call.setRequestProperty("Authorization", "Bearer " + TOKEN);
        if (body != null) {
            call.setDoOutput(true);
            // Writing a body makes HttpURLConnection send POST; without one the request stays a
            // GET.
            call.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        }
        // Reading the status sends the request and waits for the reply.
        int code = call.getResponseCode();
        // For status 400 and above the body is on the error stream, since getInputStream throws
        // there; a 403 is read this way.
        try (InputStream answer = code < 400 ? call.getInputStream() : call.getErrorStream()) {
            // The answer must be a JSON object; the status is added to it so one value carries
            // both.
            return new JSONObject(new String(answer.readAllBytes(), StandardCharsets.UTF_8)).put("code", code);
        }
    }

    private HermesRun run() {
        // The run currently tracked by Hermes state, or null once none is held (after archiving,
        // for example).
        return app.getHermes().state.getValue().run;
    }

    /**
     * Polls for up to 10 seconds: each round idles the main looper so posted work runs before the
     * check, then sleeps 20 ms so server threads can progress; a timeout fails the test with an
     * AssertionError.
     */
    public static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            if (done.getAsBoolean()) return;
            Thread.sleep(20);
        }
        throw new AssertionError("timed out");
    }

    /** The first shown view whose text is label or whose hint contains it (or its clickable parent). */
    public static View labelled(View view, String label) {
        // A view that is not VISIBLE is skipped with its whole subtree, so a label under a hidden
        // container is not found.
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // String.valueOf turns a missing hint into the text "null", so contains never meets a
            // null.
            if (String.valueOf(text.getText()).equals(label) || String.valueOf(text.getHint()).contains(label)) {
                View clickable = view;
                while (!clickable.isClickable() && !(clickable instanceof EditText) && clickable.getParent() instanceof View) clickable = (View) clickable.getParent();
                return clickable;
            }
        }
        // Depth-first in child order, so the first match in layout order wins.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = labelled(((ViewGroup) view).getChildAt(i), label);
                if (found != null) return found;
            }
        }
        return null;
    }
}
