/*
 * Checks two parts of the app under Robolectric: the device API and the run state kept by
 * HermesService. The first test checks that settings with a short token are refused. It then turns
 * access on with a daily limit, starts the server with DeviceApiServer.sync and sends texts to it
 * over loopback through post. Last, it turns access off and checks that the next sync closes the
 * server. The second test registers a run and feeds poll records to the service. It checks the
 * approval, a stale answer, a record for another run, completion, stop and archive, each against
 * the state the service publishes.
 */
package hermes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import app.chat.ChatConfig;
import app.chat.SessionLink;
import app.store.AppStore;
import chat.SettingsSaveError;
import dev.dalsavik.App;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules J11 rests on: the device token's length, the daily text limit, the run's states. */
@RunWith(RobolectricTestRunner.class)
public class DeviceRulesTest {
    /**
     * 32 characters long; TOKEN.substring(1) gives the 31-character token that validation must
     * refuse.
     */
    static final String TOKEN = "0123456789abcdef0123456789abcdef";

    @Test
    public void deviceApiNeedsTheTokenAndKeepsTheDailyLimit() throws Exception {
        ChatConfig config = new ChatConfig();
        try {
            // Validation has to throw here, and its message must name the 32-character rule;
            // reaching the next line fails the test.
            AppStore.validate(config.withDevice(new SessionLink(true, TOKEN.substring(1), false, 20, "", true, true, false, false, false)));
            fail("access with a 31-character token was saved");
        } catch (SettingsSaveError expected) {
            assertTrue(expected.getMessage().contains("32 characters"));
        }
        AppStore.validate(config.withDevice(new SessionLink(true, TOKEN, false, 20, "", true, true, false, false, false)));

        App app = (App) RuntimeEnvironment.getApplication();
        // Port 0 lets the system pick a free port; the real port is read back from serverSocket
        // once sync has opened it.
        app.getDeviceState().port = 0;
        // Robolectric's shadow gives the device a default SMS subscription, so the server has a
        // line to send through.
        org.robolectric.shadows.ShadowSubscriptionManager.setDefaultSmsSubscriptionId(1);
        app.getStore().update(c -> c.withDevice(new SessionLink(true, TOKEN, true, 2, "+15550100", true, true, false, false, false)));
        DeviceApiServer.sync(app);
        try {
            int port = app.getDeviceState().serverSocket.getLocalPort();
            // A wrong bearer token gets 401 and does not count as contact, so lastContactAt stays
            // at its initial 0.
            assertEquals(401, post(port, "wrong-token", "hello"));
            assertEquals(0L, app.getDeviceState().lastContactAt);
            assertEquals(200, post(port, TOKEN, "first"));
            assertEquals(200, post(port, TOKEN, "second"));
            // The fourth SessionLink argument is 2 here, so the third text of the day gets 429;
            // post also checks that the error body holds LIMIT_REACHED.
            assertEquals(429, post(port, TOKEN, "third"));
            assertEquals(2, app.getDeviceState().textLog.today().size());
            assertTrue(app.getDeviceState().lastContactAt > 0L);

            // The second argument of tryAdd is the limit: with 0, thirty adds all pass, and once
            // thirty are logged a limit of 30 refuses the next one.
            DeviceState.TextLog unlimited = new DeviceState.TextLog();
            for (int i = 0; i < 30; i++) assertTrue(unlimited.tryAdd(System.currentTimeMillis(), 0));
            assertFalse(unlimited.tryAdd(System.currentTimeMillis(), 30));

            // Only the first argument changes to false; sync must then close the socket and set it
            // back to null.
            app.getStore().update(c -> c.withDevice(c.device.copy(false, TOKEN, true, 2, "+15550100", true, true, false, false, false)));
            DeviceApiServer.sync(app);
            assertNull("access off closes the device API", app.getDeviceState().serverSocket);
        } finally {
            // Clearing in finally closes the server even when an assertion fails, so no socket
            // outlives this test.
            app.getDeviceState().clear();
        }
    }

    @Test
    public void runStateFollowsTheServerRecords() throws Exception {
        // The service keeps its files in the Robolectric app's files directory and gets a fresh
        // ChatConfig from the supplier.
        HermesService service = new HermesService(RuntimeEnvironment.getApplication().getFilesDir(), ChatConfig::new);
        service.register(new HermesRun("op-1", "m", null, "{\"input\":\"hi\"}", 1L, true, 1L, false, false, "run-1",
                "running", 0L, "", "", "", null, false, false, "", ""), false);

        // A record with sequence 3 moves the run to waiting_for_approval with request ap-1; the
        // run still counts as running and not as terminal.
        service.poll("op-1", new JSONObject().put("status", "waiting_for_approval").put("sequence", 3)
                .put("approval", new JSONObject().put("request_id", "ap-1").put("description", "Run ls?")));
        HermesRun waiting = service.state.getValue().run;
        assertEquals("ap-1", waiting.approval.getId());
        assertTrue(waiting.isRunning() && !waiting.isTerminal());

        // An answer to an id that is not the current approval only sets this message on the state.
        service.answerApproval("op-1", "ap-old", true);
        assertEquals("This approval is no longer current", service.state.getValue().message);
        // A record for another operation id is ignored, so the status stays waiting_for_approval.
        service.poll("other-run", new JSONObject().put("status", "failed"));
        assertEquals("waiting_for_approval", service.state.getValue().run.status);

        // This completed record carries sequence 2, which is lower than the stored 3: the status,
        // result and cleared approval still apply, but the sequence stays 3.
        service.poll("op-1", new JSONObject().put("status", "completed").put("output", "done").put("sequence", 2));
        HermesRun done = service.state.getValue().run;
        assertTrue(done.isDone() && !done.isLive());
        assertNull(done.approval);
        assertEquals("done", done.result);
        assertEquals("a later record never moves the sequence back", 3L, done.sequence);

        // stopRun on a completed run changes nothing; archive then drops the run from the state.
        service.stopRun();
        assertEquals("a finished run is not stopped again", "completed", service.state.getValue().run.status);
        service.archive();
        assertNull(service.state.getValue().run);
    }

    /**
     * Sends {"text": text} as a POST to /v1/sms with a bearer token and returns the status code.
     * HttpURLConnection throws from getInputStream on a 4xx or 5xx code, so those bodies are read
     * from the error stream. Try-with-resources closes the stream either way.
     */
    private static int post(int port, String token, String text) throws Exception {
        HttpURLConnection call = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/v1/sms").openConnection();
        call.setRequestMethod("POST");
        call.setDoOutput(true);
        call.setRequestProperty("Authorization", "Bearer " + token);
        call.getOutputStream().write(new JSONObject().put("text", text).toString().getBytes(StandardCharsets.UTF_8));
        int code = call.getResponseCode();
        try (InputStream body = code < 400 ? call.getInputStream() : call.getErrorStream()) {
            String answer = new String(body.readAllBytes(), StandardCharsets.UTF_8);
            if (code == 429) assertEquals(DeviceApiServer.LIMIT_REACHED, new JSONObject(answer).getString("error"));
        }
        return code;
    }
}
