/*
 * Robolectric tests cover shared chats synced in from a workspace host stub: opening one that
 * waits for approval and allowing it, asking a follow-up from Home that the host answers, and the
 * status and approval-id rules of the sync helpers. fromHost starts a chat on the stub, waits for
 * the wanted run status, pairs the app with the stub and waits for the chat to reach history; the
 * first two tests build on the prompt id it returns. Waiting and view lookup reuse
 * HermesPanelTest's await and labelled.
 */
package dev.dalsavik.workspace;

import static dev.dalsavik.hermes.HermesPanelTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;

import app.chat.ChatMessage;

import app.sync.ChatRequestJson;
import app.sync.SharedChatSupport;
import app.sync.SharedChats;
import dev.dalsavik.App;
import dev.dalsavik.HomeActivity;
import dev.dalsavik.R;
import dev.dalsavik.hermes.HermesPanelTest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;


import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.workspace.WorkspaceStubServer;

/** J22: a shared chat started on another device syncs in and opens; its approval is allowed; a question asked in it is answered by the host's run. */
@RunWith(RobolectricTestRunner.class)
public class SharedChatTest {
    /**
     * Stub host each test pairs with; started in setUp and stopped in tearDown.
     */
    private final WorkspaceStubServer host = new WorkspaceStubServer();
    private App app;

    @Before
    public void setUp() throws Exception {
        // With no step delay the stub moves runs through their statuses without pausing.
        host.setStepDelayMs(0).start();
        app = (App) RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void chatStartedOnTheHostOpensAndItsApprovalIsAllowed() throws Exception {
        // The chat is already waiting for approval when the screen opens, so its allow button must
        // appear after the sync.
        String chat = fromHost("please approve the deploy", "waiting_for_approval");
        SharedChatActivity screen = Robolectric.buildActivity(SharedChatActivity.class,
                SharedChats.sharedChatIntent(app, chat, null)).setup().get();
        View root = screen.getWindow().getDecorView();
        // busy must also be false so the click does not land while the screen is still loading.
        await(() -> !screen.busy && HermesPanelTest.labelled(root, "Allow once") != null);
        HermesPanelTest.labelled(root, "Allow once").performClick();
        // One approval POST shows that the click reached the host once.
        await(() -> !screen.busy && host.requests("POST", "/approval").size() == 1);
        HermesPanelTest.labelled(root, "Refresh").performClick();
        // Done once the latest request stored for the chat is completed and the stub's fixed reply
        // for the question is on screen.
        await(() -> "completed".equals(ChatRequestJson.latestForChat(app, chat).optString("status"))
                && HermesPanelTest.labelled(root, WorkspaceStubServer.replyFor("please approve the deploy")) != null);
    }

    @Test
    public void questionTypedOnHomeInASharedChatIsAnsweredByTheHostsRun() throws Exception {
        // selectConversation returns true for a synced chat and makes it current, so Home sends
        // into it.
        assertTrue(app.getHistory().selectConversation(fromHost("count these words", "completed")));
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ((EditText) home.findViewById(R.id.input)).setText("reverse my words");
        home.findViewById(R.id.send).performClick();
        // Four messages: the host's question and answer, then the new question and the host's
        // answer to it.
        await(() -> app.getHistory().getMessages().getValue().messages.size() == 4 && !app.getTurns().isSending());
        List<String> texts = new ArrayList<>();
        for (ChatMessage message : app.getHistory().getMessages().getValue().messages) texts.add(message.text);
        assertEquals(Arrays.asList("count these words", WorkspaceStubServer.replyFor("count these words"),
                "reverse my words", WorkspaceStubServer.replyFor("reverse my words")), texts);
        // The stub counts one POST to /run in total.
        assertEquals(1, host.requests("POST", "/run").size());
        // The draft is cleared once the question is sent.
        assertEquals("", app.getHistory().getMessages().getValue().draft);
    }

    @Test
    public void terminalStatusesApprovalIdsAndRetryRequests() throws Exception {
        // Both spellings of cancelled count as terminal, and no terminal status is reported
        // active.
        for (String status : new String[] {"completed", "failed", "cancelled", "canceled", "interrupted"}) {
            assertTrue(status, SharedChatSupport.terminalStatuses.contains(status));
            assertFalse(status, ChatRequestJson.isActive(new JSONObject().put("status", status)));
        }
        // A submission whose fate is unknown still counts as active.
        assertTrue(ChatRequestJson.isActive(new JSONObject().put("status", "submission_unknown")));
        // "id" wins over "approval_id"; a JSON null id falls back to "approval_id"; with neither
        // the result is empty.
        assertEquals("a1", ChatRequestJson.approvalId(new JSONObject().put("id", "a1").put("approval_id", "a2")));
        assertEquals("a2", ChatRequestJson.approvalId(new JSONObject().put("id", JSONObject.NULL).put("approval_id", "a2")));
        assertEquals("", ChatRequestJson.approvalId(new JSONObject()));
        try {
            // With no prompt or link to rebuild from, a retry is refused with an
            // IllegalStateException carrying the sync message.
            SharedChats.buildRetryRequest(app);
            throw new AssertionError("a chat without prompt or link built a retry");
        } catch (IllegalStateException expected) {
            assertEquals("Sync to restore this prompt", expected.getMessage());
        }
    }

    /** Another device starts a shared chat asking question; the app pairs and syncs it in once its run has status. */
    private String fromHost(String question, String status) throws Exception {
        // The stub starts the chat as another device would and returns the run, including its
        // prompt_id.
        JSONObject run = host.startSharedChat(question);
        host.awaitRunStatus(run.getString("id"), status, 10_000);
        // Pairing happens only after the run has reached the wanted status, so the first sync
        // brings the chat in at that status.
        app.getWorkQueue().pairing.pair(host.baseUrl(), host.deviceToken(), WorkspaceStubServer.HOST_NAME);
        // The chat id in history is the run's prompt_id.
        await(() -> app.getHistory().exists(run.optString("prompt_id")));
        return run.getString("prompt_id");
    }
}
