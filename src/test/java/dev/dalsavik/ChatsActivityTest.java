/*
 * Drives the Chats screen under Robolectric against the app's ConversationStore. Each test seeds
 * chats through the store, opens ChatsActivity, finds rows by their content description and acts
 * on them with clicks, long clicks and the latest alert dialog, then checks the store's state. The
 * helpers idle the main looper before reading views and after dialog clicks, because list rebuilds
 * and dialog listeners run there. One test pairs the work queue with a local WorkspaceStubServer
 * and polls until the synced chats fill the first section. The last test checks how appended
 * messages are trimmed and how a repeated key is handled.
 */
package dev.dalsavik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import app.chat.ConversationStore;
import app.sync.WorkspaceSync;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import stubs.workspace.WorkspaceStubServer;

/** J5: the Chats screen lists the chats and its actions do what their labels say. */
@RunWith(RobolectricTestRunner.class)
public class ChatsActivityTest {

    /**
     * The store taken here is the one the tests seed and then check after each action on the
     * screen.
     */
    private final App app = (App) RuntimeEnvironment.getApplication();
    private final ConversationStore history = app.getHistory();

    @Test
    public void listOpenRenameRemoveAndNewChat() {
        String first = history.currentId();
        history.appendMessage("user", "plan the trip", first, "");
        // newConversation returns a fresh id; clicking the first row must then leave first as the
        // current chat.
        String second = history.newConversation();
        history.appendMessage("user", "buy bread", second, "");

        ChatsActivity chats = open();
        // A tap on a row makes that chat current and closes the screen.
        row(chats, "plan the trip").performClick();
        assertEquals(first, history.currentId());
        assertTrue(chats.isFinishing());

        chats = open();
        row(chats, "buy bread").performLongClick();
        // A long click opens an item menu; item 0 leads to a dialog whose first child is the text
        // field, and the padded text checks that the saved title is trimmed.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        ((EditText) ((ViewGroup) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).getChildAt(0)).setText("  Groceries  ");
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Groceries", history.conversations.get(second).title);

        // The row is now found by its new title; item 1 of the same menu removes the chat once its
        // dialog is confirmed.
        row(chats, "Groceries").performLongClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        click(DialogInterface.BUTTON_POSITIVE);
        assertFalse(history.exists(second));

        chats.bodyLayout.getChildAt(0).performClick(); // the New chat button
        // The button leaves a different current chat with no messages, even though first already
        // holds a message.
        assertNotEquals(first, history.currentId());
        assertTrue(history.getMessages().getValue().messages.isEmpty());
        assertTrue(chats.isFinishing());
    }

    @Test
    public void attachedChatOpensOrDiscardsItsDraft() throws Exception {
        // Setup: an older chat with a message, a renamed chat with a draft that chat_attachments
        // records under prompt p1, and then a fresh chat, so the attached one is not current when
        // the list opens.
        history.appendMessage("user", "older chat", history.currentId(), "");
        String attached = history.newConversation();
        history.rename(attached, "Weekly report");
        history.updateDraft("draft words", attached);
        app.getWorkQueue().store.putItem("chat_attachments", new JSONObject().put("id", attached).put("prompt_id", "p1"));
        history.newConversation();

        ChatsActivity chats = open();
        // A long click on the attached chat shows a dialog whose positive button opens it by
        // title.
        row(chats, "Weekly report").performLongClick();
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Open chat", "Weekly report", history.getMessages().getValue().title);
        assertTrue(chats.isFinishing());

        chats = open();
        row(chats, "Weekly report").performLongClick();
        // The neutral button drops both the attachment record and the chat itself.
        click(DialogInterface.BUTTON_NEUTRAL);
        assertNull(app.getWorkQueue().store.find("chat_attachments", attached));
        assertFalse(history.exists(attached));
    }

    @Test
    public void sharedChatsRunByTheHostFillTheSharedSectionOnSync() throws Exception {
        WorkspaceStubServer host = new WorkspaceStubServer().setStepDelayMs(0);
        // stop in the finally block frees the server even when an assertion fails.
        host.start();
        try {
            WorkspaceSync sync = app.getWorkQueue();
            // A chat asked on another device of the workspace, finished there.
            JSONObject run = host.startSharedChat("plan the trip");
            // Waits up to 10 s for the host to complete the run, so its reply exists before
            // pairing syncs it.
            host.awaitRunStatus(run.getString("id"), "completed", 10_000);
            // The open list follows the sync that pairing starts.
            ChatsActivity chats = open();
            sync.pairing.pair(host.baseUrl(), host.deviceToken(), WorkspaceStubServer.HOST_NAME);
            // Polls for up to 10 s; each pass idles the main looper so posted UI updates run, then
            // sleeps 20 ms to give the background sync time.
            long end = System.currentTimeMillis() + 10_000;
            while (!"Shared chats".equals(sectionTitle(chats)) && System.currentTimeMillis() < end) {
                ShadowLooper.idleMainLooper();
                Thread.sleep(20);
            }
            assertEquals("Shared chats", sectionTitle(chats));
            row(chats, "plan the trip").performClick();
            // Opening the shared row makes the run's prompt_id the current chat id, and the chat's
            // second message is the host's reply.
            assertEquals(run.getString("prompt_id"), history.currentId());
            assertEquals(WorkspaceStubServer.replyFor("plan the trip"), history.getMessages().getValue().messages.get(1).text);
        } finally {
            host.stop();
        }
    }

    @Test
    public void historyKeepsTheLast100Messages() {
        String id = history.currentId();
        // 105 alternating messages, then the same keyed message twice; with the repeat dropped 106
        // remain, and keeping the last 100 removes messages 1 to 6, so index 0 is message 7, index
        // 98 message 105 and index 99 again.
        for (int i = 1; i <= 105; i++) history.appendMessage(i % 2 == 1 ? "user" : "assistant", "message " + i, id, "");
        history.appendMessage("user", "again", id, "key-1");
        history.appendMessage("user", "again", id, "key-1");
        assertEquals(100, history.getMessages().getValue().messages.size());
        assertEquals("message 7", history.getMessages().getValue().messages.get(0).text);
        assertEquals("again", history.getMessages().getValue().messages.get(99).text);
        assertEquals("message 105", history.getMessages().getValue().messages.get(98).text);
    }

    /** The text of the list's second view (its first section's header). */
    private static String sectionTitle(ChatsActivity chats) {
        // Returns null when that view is not a TextView, so the polling loop can compare it
        // without failing.
        View second = chats.bodyLayout.getChildAt(1);
        return second instanceof TextView ? String.valueOf(((TextView) second).getText()) : null;
    }

    /** Clicks a button of the dialog shown last; its listener runs through the main looper. */
    private static void click(int which) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        ShadowLooper.idleMainLooper();
    }

    private ChatsActivity open() {
        // setup() takes the activity through create, start and resume; the extra idle runs work it
        // posted, such as building the list.
        ActivityController<ChatsActivity> controller = Robolectric.buildActivity(ChatsActivity.class).setup();
        ShadowLooper.idleMainLooper();
        return controller.get();
    }

    /** The chat row whose description starts with title. */
    private static View row(ChatsActivity chats, String title) {
        // Idles first so rows reflect the latest store change; the trailing period keeps a title
        // from matching a longer one that starts with the same words.
        ShadowLooper.idleMainLooper();
        for (int i = 0; i < chats.bodyLayout.getChildCount(); i++) {
            View child = chats.bodyLayout.getChildAt(i);
            CharSequence description = child.getContentDescription();
            if (description != null && description.toString().startsWith(title + ".")) return child;
        }
        // Fails with the missing title instead of returning null.
        throw new AssertionError("no row " + title);
    }
}
