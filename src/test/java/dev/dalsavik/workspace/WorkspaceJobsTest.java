/*
 * Robolectric tests run notes, the prompt builder, pairing and the host's device policy (lost,
 * found, revoke, wipe) against a workspace host stub. setUp starts the stub with no step delay and
 * grants microphone permission; tearDown turns the tone microphone off and stops the stub. Syncs
 * run to completion through syncNow, which blocks on the suspend API, while screen effects are
 * polled with until and await, which idle the main looper between checks. click, field and
 * labelled find visible views by exact text or hint; unlike HermesPanelTest.labelled, labelled
 * here does not match an EditText or climb to a parent.
 */
package dev.dalsavik.workspace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.util.List;
import java.util.function.BooleanSupplier;

import app.sync.WorkspaceSync;
import dev.dalsavik.App;
import dev.dalsavik.HomeActivity;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import stubs.mic.ToneMicrophone;
import stubs.root.SuLog;
import stubs.workspace.WorkspaceStubServer;

/** J20 notes, J21 prompt builder and J23 pairing and device policy, against the host stand-in. */
@RunWith(RobolectricTestRunner.class)
public class WorkspaceJobsTest {
    private final WorkspaceStubServer host = new WorkspaceStubServer();
    private App app;

    @Before
    public void setUp() throws Exception {
        host.setStepDelayMs(0).start();
        app = (App) RuntimeEnvironment.getApplication();
        // Recording voice notes needs this permission.
        shadowOf(app).grantPermissions("android.permission.RECORD_AUDIO");
    }

    @After
    public void tearDown() {
        // The tone microphone is turned off before the stub stops, so its signal does not carry
        // into another test.
        ToneMicrophone.off();
        host.stop();
    }

    @Test
    public void writtenAndRecordedNotesReachTheHostGetTranscribedAndSurviveARestart() throws Exception {
        app.getWorkQueue().pairing.pair(host.baseUrl(), host.deviceToken(), WorkspaceStubServer.HOST_NAME);
        WorkspaceActivity screen = Robolectric.buildActivity(WorkspaceActivity.class).setup().get();
        click(screen, "Write note");
        field(screen, "Title").setText("Groceries");
        field(screen, "Your note").setText("milk eggs bread");
        click(screen, "Save note");
        // The tone microphone feeds a signal at level 0.5; the recording then runs for about 600
        // ms.
        ToneMicrophone.speak(0.5f);
        click(screen, "Record voice note");
        Thread.sleep(600);
        click(screen, "Stop and save recording");
        // Done when the host holds both notes and one of them has audio uploaded.
        until(() -> host.notes().size() == 2 && host.notes().stream().anyMatch(n -> host.audio(n.optString("id")) != null));

        // The voice note is the stored note of kind "audio".
        JSONObject voice = app.getWorkQueue().store.list("notes").stream().filter(n -> n.optString("kind").equals("audio")).findFirst().get();
        screen.showNote(voice);
        click(screen, "Transcribe on host");
        // The host's transcript reports the duration to one decimal and a peak of 0.50, matching
        // the 0.5 tone.
        until(() -> app.getWorkQueue().store.get("notes", voice.optString("id")).optString("text").matches("Voice note: \\d+\\.\\d seconds, peak level 0\\.50\\."));

        // A new WorkspaceSync reads the store afresh, standing in for a restart; both notes must
        // be synced, not pending and with a revision above 0.
        List<JSONObject> afterRestart = new WorkspaceSync(app).store.list("notes");
        assertEquals(2, afterRestart.size());
        assertTrue(afterRestart.toString(), afterRestart.stream().allMatch(n -> !n.optBoolean("pending") && n.optLong("revision") > 0));

        // A recording that is no longer on this R1 is reported, not played.
        assertTrue(app.getWorkQueue().audioFile(voice).delete());
        // Showing the note again after its audio file is deleted exercises the missing-recording
        // path.
        screen.showNote(voice);
        click(screen, "Play original recording");
        assertEquals("This recording is not on this R1", screen.statusView.getText().toString());
    }

    @Test
    public void promptIsReorderedPublishedUnderItsLeaseAndRunInANewChat() throws Exception {
        app.getWorkQueue().pairing.pair(host.baseUrl(), host.deviceToken(), WorkspaceStubServer.HOST_NAME);
        WorkspaceActivity screen = Robolectric.buildActivity(WorkspaceActivity.class).setup().get();
        JSONObject prompt = new JSONObject().put("id", "p1").put("title", "Shopping run").put("instruction", "Plan the trip")
                .put("blocks", new JSONArray().put(block("b1", "milk eggs")).put(block("b2", "north gate")));
        screen.showPromptBuilder(prompt);
        // Down moves the first block below the second, so the published prompt starts with "north
        // gate".
        click(screen, "Down");
        click(screen, "Run in new chat");
        // await returns the intent once Run in new chat has started an activity.
        Intent home = await(() -> shadowOf(app).getNextStartedActivity());
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());

        JSONObject published = host.prompt("p1");
        assertEquals("north gate", published.getJSONArray("blocks").getJSONObject(0).getString("text"));
        // At least one lease request, since publishing happens under the prompt's lease.
        assertTrue(host.requests("POST", "/prompts/p1/lease").size() >= 1);
        // The new current chat records which prompt it came from.
        JSONObject attached = app.getWorkQueue().store.get("chat_attachments", app.getHistory().currentId());
        assertEquals("p1", attached.getString("prompt_id"));

        // The resume point briefly down on the host: a committed prompt is still published.
        host.setResumeDown(true);
        JSONObject edited = loadPrompt("p1").put("title", "Shopping run, north gate first");
        // runBlocking waits until publishPrompt finishes, so the title can be checked right after.
        BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (scope, cont) -> app.getWorkQueue().publishPrompt(edited, cont));
        assertEquals("Shopping run, north gate first", host.prompt("p1").getString("title"));
        // Resume restored so later steps meet a normal host.
        host.setResumeDown(false);

        // Slip: a publish whose return to the chat stops early ("no longer available") left the screen disabled.
        WorkspaceActivity again = Robolectric.buildActivity(WorkspaceActivity.class).setup().get();
        // A return chat id that is not in history, so the return after saving stops early.
        again.setReturnChatId("a-chat-that-is-gone");
        again.showPromptBuilder(loadPrompt("p1"));
        click(again, "Save and return to chat");
        until(() -> !again.getBusy() && again.statusView.getText().toString().equals("This chat is no longer available"));
        // After that early stop the body and its save button must be enabled again.
        assertTrue(again.getBody().isEnabled() && labelled(again.getBody(), "Save and return to chat").isEnabled());
    }

    @Test
    public void pairedFromSettingsThenLostLocksAndWipeClears() throws Exception {
        HubSettingsActivity hub = Robolectric.buildActivity(HubSettingsActivity.class).setup().get();
        // Pairing goes through the settings form, filled by hint.
        field(hub, "https://host:port").setText(host.baseUrl());
        field(hub, "Token from the host console").setText(host.deviceToken());
        click(hub, "Pair with host");
        WorkspaceSync sync = app.getWorkQueue();
        assertTrue(sync.pairing.isPaired());
        sync.createNote("Secret plan", "under the mat");
        WorkspaceActivity screen = Robolectric.buildActivity(WorkspaceActivity.class).setup().get();

        // Marked before the loss is reported; the await below expects the given su command after
        // this mark.
        SuLog su = SuLog.mark();
        // The host marks the device lost with a message the restricted screen must show.
        host.markLost("Call Ana", false);
        syncNow(sync);
        assertTrue(sync.isRestricted() && sync.isLocked());
        su.await("input keyevent 223");
        until(() -> "restricted".equals(screen.currentScreen) && labelled(screen.getBody(), "Call Ana") != null);
        // The note is kept while the device is locked.
        assertEquals(1, sync.store.list("notes").size());

        host.wipe();
        syncNow(sync);
        JSONObject state = sync.store.getState();
        // After a wipe the store is frozen and holds no notes, and the host entry loses its token
        // and is marked revoked.
        assertTrue(state.optBoolean("frozen") && !state.has("notes"));
        assertFalse(sync.pairing.host().has("device_token"));
        assertTrue(sync.pairing.host().optBoolean("revoked"));
        // The device API token is replaced with a fresh 64-character hex value.
        assertTrue(app.getStore().current().device.token.matches("[0-9a-f]{64}"));
    }

    @Test
    public void foundDeviceLeavesRecoveryAndListsRedrawAfterASync() throws Exception {
        WorkspaceSync sync = app.getWorkQueue();
        sync.createNote("Groceries", "milk");
        WorkspaceActivity screen = Robolectric.buildActivity(WorkspaceActivity.class).setup().get();
        screen.showNotes();
        // Status shown for a note saved before any pairing.
        String waiting = "Saved on this R1 · waiting for connection";
        assertNotNull(labelled(screen.getBody(), waiting));
        sync.pairing.pair(host.baseUrl(), host.deviceToken(), WorkspaceStubServer.HOST_NAME);
        // Pairing syncs the waiting note, and the notes list must redraw without it.
        until(() -> "notes".equals(screen.currentScreen) && labelled(screen.getBody(), waiting) == null);
        // A note saved while paired syncs at once, and the list shows it synced even when the
        // sync ends before the screen looks at the status again.
        click(screen, "Write note");
        field(screen, "Title").setText("Plan");
        // Clicked directly rather than through click, so there is no looper idle before syncNow:
        // the sync can end before the screen checks the status again.
        labelled(screen.getBody(), "Save note").performClick();
        syncNow(sync);
        until(() -> host.notes().size() == 2 && labelled(screen.getBody(), waiting) == null);

        host.markLost("Call Ana", false);
        syncNow(sync);
        until(() -> "restricted".equals(screen.currentScreen));
        // After the host marks the device found, checking recovery status returns to the index.
        host.markFound("Welcome back");
        click(screen, "Check recovery status");
        until(() -> "index".equals(screen.currentScreen));
    }

    @Test
    public void aWipeAfterARevokeIsStillApplied() throws Exception {
        WorkspaceSync sync = app.getWorkQueue();
        sync.pairing.pair(host.baseUrl(), host.deviceToken(), WorkspaceStubServer.HOST_NAME);
        sync.createNote("Secret plan", "under the mat");
        // Revoke first, then wipe: the wipe must still clear the store and drop the token.
        host.revoke();
        syncNow(sync);
        assertTrue(sync.isRevoked());
        host.wipe();
        syncNow(sync);
        assertTrue(sync.store.getState().optBoolean("frozen") && !sync.store.getState().has("notes"));
        assertFalse(sync.pairing.host().has("device_token"));
    }

    JSONObject loadPrompt(String id) throws Exception {
        // runBlocking waits for the suspend load and returns its result, cast to a JSONObject.
        return (JSONObject) BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (scope, cont) -> app.getWorkQueue().loadPrompt(id, false, cont));
    }

    static JSONObject block(String id, String text) throws Exception {
        // A text block in the shape the prompt builder reads.
        return new JSONObject().put("id", id).put("kind", "text").put("text", text);
    }

    static void syncNow(WorkspaceSync sync) throws Exception {
        // Blocks until one background sync pass finishes, so the next assertion sees its result.
        BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (scope, cont) -> sync.runInBackground(cont));
    }

    static void click(android.app.Activity screen, String label) {
        // Idles before, so pending UI changes are on screen, and after, so work the click posted
        // has run.
        ShadowLooper.idleMainLooper();
        View view = labelled(screen.getWindow().getDecorView(), label);
        assertNotNull("nothing labelled " + label, view);
        view.performClick();
        ShadowLooper.idleMainLooper();
    }

    static EditText field(android.app.Activity screen, String hint) {
        // Exact hint match on a visible EditText.
        return find(screen.getWindow().getDecorView(), v -> v instanceof EditText && hint.equals(String.valueOf(((EditText) v).getHint())));
    }

    static View labelled(View root, String label) {
        // EditText is excluded, so a field whose typed text equals the label is not returned.
        return find(root, v -> v instanceof TextView && !(v instanceof EditText) && ((TextView) v).getText().toString().equals(label));
    }

    @SuppressWarnings("unchecked")
    static <T extends View> T find(View view, java.util.function.Predicate<View> test) {
        // A hidden view is skipped with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) return null;
        if (test.test(view)) return (T) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), test);
            if (found != null) return found;
        }
        return null;
    }

    static void until(BooleanSupplier done) throws InterruptedException {
        // Turns the boolean into the non-null value await waits for.
        await(() -> done.getAsBoolean() ? Boolean.TRUE : null);
    }

    /**
     * Returns the first non-null value within 10 seconds, idling the main looper before each try
     * and sleeping 20 ms between tries.
     */
    static <T> T await(java.util.function.Supplier<T> value) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            T found = value.get();
            if (found != null) return found;
            Thread.sleep(20);
        }
        throw new AssertionError("timed out");
    }
}
