/*
 * Runs the herd tool screens against a live bridge set up by BridgeScreenTest: review of changes,
 * browsing files, terminal keys and explain, delegating a task, the terminal-core spike, photos,
 * the design preview and walkie messages. Each test opens a screen for the "s-web" session or with
 * no session, acts through visible labels, and then waits for the result on the screen or for the
 * requests the bridge recorded. `next` follows screens the app starts itself, such as the changes
 * screen opened from the agent or file screens.
 */
package dev.dalsavik.herdr.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/** J16 changes and files, J17 terminal, J18 delegate, J19 walkie against the bridge stand-in. */
public class BridgeToolsTest extends BridgeScreenTest {

    @Test
    public void aRevisionIsReviewedHunkByHunkAndApproved() throws Exception {
        // The agent screen loads its data from the bridge, so the test waits for the Changes row
        // before tapping it.
        Activity agent = open(AgentActivity.class, "s-web");
        awaitText(agent, "Changes");
        tap(agent, "Changes");
        // The agent screen starts the changes screen itself; `next` builds it from the intent it
        // sent.
        ChangesActivity changes = (ChangesActivity) next();
        awaitText(changes, "src/checkout.js");
        tap(changes, "src/checkout.js");
        assertTrue(awaitText(changes, "Hunk 1 of 1 · @@ -1,9 +1,10 @@").contains("+ import { applyCoupon }"));
        // The wheel stops at the last hunk, and the label stays clamped.
        changes.onVolumeKey(true);
        // A volume-key step past the last hunk leaves the label at "Hunk 1 of 1" instead of going
        // to 2.
        assertTrue(texts(changes).contains("Hunk 1 of 1"));
        // The revision is approved from the file list; then one hunk gets a change request.
        changes.onBackPressed();
        // The back press returned to the file list, where the revision-wide approval row is.
        tap(changes, "Approve this revision");
        confirm();
        // Reviews reach the bridge off the main thread, so the count is polled rather than checked
        // at once.
        await(() -> bridge.reviews().size() == 1, "the approval on the bridge");
        assertEquals("approve", bridge.reviews().get(0).getString("decision"));
        tap(changes, "src/checkout.js");
        awaitText(changes, "Request changes to this hunk");
        tap(changes, "Request changes to this hunk");
        ((EditText) org.robolectric.Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText("keep the old signature");
        // The request dialog's view is the EditText filled above; confirming sends its text as the
        // change request.
        confirm();
        await(() -> bridge.reviews().size() == 2, "the hunk review on the bridge");
        // The second review is tied to one hunk and carries both the file path and the hunk
        // header.
        JSONObject hunk = bridge.reviews().get(1);
        assertEquals("request_changes", hunk.getString("decision"));
        assertEquals("src/checkout.js", hunk.getString("file_path"));
        assertEquals("@@ -1,9 +1,10 @@", hunk.getString("hunk_header"));
    }

    @Test
    public void aFolderIsBrowsedIntoAChangedFile() throws Exception {
        // The file browser opens at the top folder; tapping "src" lists its entries, among them
        // the changed file.
        Activity files = open(FilesActivity.class, "s-web");
        awaitText(files, "src");
        tap(files, "src");
        awaitText(files, "checkout.js");
        tap(files, "checkout.js");
        // `peek` leaves the intent queued so `next` below can still build the changes screen from
        // it.
        Intent opened = org.robolectric.Shadows.shadowOf(app).peekNextStartedActivity();
        assertEquals("src/checkout.js", opened.getStringExtra("herdr.changes.file"));
        // The changes screen opens straight on the file named by the "herdr.changes.file" extra.
        awaitText(next(), "Hunk 1 of 1");
    }

    @Test
    public void theTerminalShowsThePaneRedactedAndSendsKeys() throws Exception {
        Activity terminal = open(TerminalActivity.class, "s-web");
        // Waits for the redacted line's label and returns all texts; the pane is expected to show
        // a mask in place of the hidden content.
        String pane = awaitText(terminal, "1 REDACTED");
        assertTrue(pane.contains("•••• redacted ••••"));
        // The first key waits until the user confirms that keys reach the live session; later keys go at once.
        tap(terminal, "ctrl-c");
        // The first key asks for confirmation, and nothing is posted to /actions/keys until it is
        // given.
        confirm();
        await(() -> !bridge.requests("POST", "/actions/keys").isEmpty(), "the keys on the bridge");
        assertTrue(bridge.requests("POST", "/actions/keys").get(0).body.contains("ctrl-c"));
        // Keeps the first confirmation dialog to show later that the second key opened no new one.
        android.app.AlertDialog asked = ShadowAlertDialog.getLatestAlertDialog();
        tap(terminal, "esc");
        await(() -> bridge.requests("POST", "/actions/keys").size() == 2, "the second key on the bridge");
        // Same dialog object after "esc": the second key went out without another question.
        assertEquals(asked, ShadowAlertDialog.getLatestAlertDialog());
        // Explain sends the last lines without the redacted one.
        tap(terminal, "Explain");
        // Explain also asks first, then posts the terminal lines to /actions/explain.
        confirm();
        await(() -> !bridge.requests("POST", "/actions/explain").isEmpty(), "explain on the bridge");
        String sent = bridge.requests("POST", "/actions/explain").get(0).body;
        assertTrue(sent.contains("Tests: 14 passed"));
        // The body must keep ordinary output but not the text of the line shown as redacted.
        assertFalse(sent.contains("sk_test_51Hx0aQ2"));
    }

    @Test
    public void aTaskIsDelegatedToTheChosenAgent() throws Exception {
        // A draft worded as a question gets the question reply on review and is not sent as a
        // task.
        Activity asked = delegate("Is the webshop up?");
        tap(asked, "Review");
        awaitText(asked, "That sounds like a question");
        Activity delegate = delegate("Add a coupon test to the webshop checkout");
        tap(delegate, "Review");
        // A task draft reviews to "Send to the herd"; sending shows "Task started" and posts one
        // message to the bridge.
        awaitText(delegate, "Send to the herd");
        tap(delegate, "Send to the herd");
        awaitText(delegate, "Task started");
        await(() -> bridge.requests("POST", "/messages").size() == 1, "the task on the bridge");
        assertTrue(bridge.requests("POST", "/messages").get(0).body.contains("Add a coupon test"));
    }

    /**
     * The draft travels in the "herdr.draft" extra; this screen gets no session extra.
     */
    private Activity delegate(String draft) {
        return Robolectric.buildActivity(DelegateActivity.class, new Intent(app, DelegateActivity.class).putExtra("herdr.draft", draft)).setup().get();
    }

    @Test
    public void theVtSpikeParsesOnTheTerminalCoreAndShowsItsScreen() throws Exception {
        // Installed before the spike opens, which then reads a 48×18 screen from the terminal
        // core.
        stubs.vt.VtStandIn.install();
        Activity spike = open(VtSpikeActivity.class, null);
        String screen = awaitText(spike, "snapshot 48x18");
        // Checks both a boxed line and the status line, spacing included, so the rendered cells
        // must match exactly.
        assertTrue(screen.contains("│ Which migration strategy should I use?       │"));
        assertTrue(screen.contains(" esc to interrupt · ctrl+t todos"));
    }

    @Test
    public void aPhotoReachesTheAgent() throws Exception {
        // The camera permission is granted before the screen opens.
        org.robolectric.Shadows.shadowOf(app).grantPermissions("android.permission.CAMERA");
        stubs.camera.CameraStandIn.install(app);
        Activity camera = open(CameraActivity.class, "s-web");
        tap(camera, "Take photo");
        // The frame is shown repeatedly until the camera screen takes at least one. The camera
        // needs time after the tap before it reads frames.
        await(() -> stubs.camera.CameraStandIn.show(camera, "the whiteboard") > 0, "the camera reading frames");
        awaitText(camera, "Send this photo?");
        tap(camera, "Send photo");
        // Sending is confirmed only by the photo the bridge received.
        await(() -> bridge.photos().size() == 1, "the photo on the bridge");
    }

    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void theDesignPreviewShowsItsPngsInOrderAndPagesThroughThem() throws Exception {
        // Two 8×8 PNGs are written in reverse name order, plus a one-byte text file. Only PNGs are
        // expected, sorted by name: 2 pictures with alpha.png first.
        java.io.File folder = app.getExternalFilesDir("preview");
        for (String name : new String[] {"zeta.png", "alpha.png"}) {
            javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(8, 8, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", new java.io.File(folder, name));
        }
        java.nio.file.Files.write(new java.io.File(folder, "notes.txt").toPath(), new byte[] {1});
        DesignPreviewActivity preview = (DesignPreviewActivity) open(DesignPreviewActivity.class, null);
        assertTrue(texts(preview).contains("1 / 2 · alpha.png"));
        android.view.ViewGroup page = (android.view.ViewGroup) ((android.view.ViewGroup) preview.findViewById(android.R.id.content)).getChildAt(0);
        // A click on the page's first child advances from 1/2 to 2/2.
        page.getChildAt(0).performClick();
        assertTrue(texts(preview).contains("2 / 2 · zeta.png"));
        // The wheel wraps around either way.
        preview.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_DPAD_DOWN));
        assertTrue(texts(preview).contains("1 / 2 · alpha.png"));
        preview.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_DPAD_UP));
        assertTrue(texts(preview).contains("2 / 2 · zeta.png"));
    }
    @Test
    public void aWalkieMessageReachesTheAgent() throws Exception {
        // Hold to talk is the app's push-to-talk: the clip is transcribed and its words go to the channel.
        stubs.speech.SpeechStubServer speech = new stubs.speech.SpeechStubServer();
        // The speech server's base URL plus "/v1" becomes the transcription endpoint, keeping the
        // configured model.
        String speechUrl = speech.start() + "/v1";
        app.getStore().update(c -> c.withTranscription(new app.chat.ProviderConfig(speechUrl, c.transcription.model)));
        org.robolectric.Shadows.shadowOf(app).grantPermissions("android.permission.RECORD_AUDIO");
        // The microphone is set to a tone at level 0.3, which comes back in the message as "level
        // 0.30".
        stubs.mic.ToneMicrophone.speak(0.3f);
        // The push-to-talk service is created before the screen and destroyed in the finally
        // block, along with the microphone and speech server.
        org.robolectric.android.controller.ServiceController<dev.dalsavik.PttService> ptt = Robolectric.buildService(dev.dalsavik.PttService.class).create();
        try {
            Activity walkie = open(WalkieActivity.class, "s-web");
            android.view.ViewGroup page = (android.view.ViewGroup) ((android.view.ViewGroup) walkie.findViewById(android.R.id.content)).getChildAt(0);
            // The talk control is the page's last child and is pressed with raw touch events so
            // the hold has a duration.
            android.view.View talk = page.getChildAt(page.getChildCount() - 1);
            talk.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 1, 1, 0));
            // Holds for 40 rounds, advancing the main looper 40 × 20 ms = 800 ms while about as
            // much wall time passes for the recording.
            for (int i = 0; i < 40; i++, Thread.sleep(20)) org.robolectric.shadows.ShadowLooper.idleMainLooper(20, java.util.concurrent.TimeUnit.MILLISECONDS);
            talk.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_UP, 1, 1, 0));
            await(() -> bridge.requests("POST", "/sessions/s-web/messages").size() == 1, "the walkie message on the bridge");
            // The message carries the recorded length in seconds and the tone level.
            assertTrue(bridge.requests("POST", "/sessions/s-web/messages").get(0).body.contains(" seconds at level 0.30"));
        } finally {
            ptt.destroy();
            stubs.mic.ToneMicrophone.off();
            speech.stop();
        }
    }
}
