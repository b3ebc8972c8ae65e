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

import kotlin.Unit;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.workspace.WorkspaceStubServer;

/** J22: a question asked in a shared chat is answered by the host's run; its approval is allowed. */
@RunWith(RobolectricTestRunner.class)
public class SharedChatTest {
    private final WorkspaceStubServer host = new WorkspaceStubServer();
    private App app;

    @Before
    public void setUp() throws Exception {
        host.setStepDelayMs(0).start();
        app = (App) RuntimeEnvironment.getApplication();
        app.getWorkQueue().pairing.pair(host.baseUrl(), host.deviceToken(), WorkspaceStubServer.HOST_NAME);
    }

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void questionComesBackWithTheRunsOutputAndApprovalIsAllowed() throws Exception {
        assertEquals(WorkspaceStubServer.replyFor("count these words"), ask("shared-one", "count these words"));

        String refused = ask("shared-two", "please approve the deploy");
        assertTrue(refused, refused.contains("needs attention"));
        SharedChatActivity screen = Robolectric.buildActivity(SharedChatActivity.class,
                SharedChats.sharedChatIntent(app, "shared-two", null)).setup().get();
        View root = screen.getWindow().getDecorView();
        await(() -> !screen.busy && HermesPanelTest.labelled(root, "Allow once") != null);
        HermesPanelTest.labelled(root, "Allow once").performClick();
        await(() -> !screen.busy && host.requests("POST", "/approval").size() == 1);
        HermesPanelTest.labelled(root, "Refresh").performClick();
        await(() -> "completed".equals(ChatRequestJson.latestForChat(app, "shared-two").optString("status"))
                && HermesPanelTest.labelled(root, WorkspaceStubServer.replyFor("please approve the deploy")) != null);
    }

    @Test
    public void questionTypedOnHomeInASharedChatIsAnsweredByTheHostsRun() throws Exception {
        ask("shared-one", "count these words");
        assertTrue(app.getHistory().selectConversation("shared-one"));
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ((EditText) home.findViewById(R.id.input)).setText("reverse my words");
        home.findViewById(R.id.send).performClick();
        await(() -> app.getHistory().getMessages().getValue().messages.size() == 4 && !app.getTurns().isSending());
        List<String> texts = new ArrayList<>();
        for (ChatMessage message : app.getHistory().getMessages().getValue().messages) texts.add(message.text);
        assertEquals(Arrays.asList("count these words", WorkspaceStubServer.replyFor("count these words"),
                "reverse my words", WorkspaceStubServer.replyFor("reverse my words")), texts);
        assertEquals(2, host.requests("POST", "/run").size());
        assertEquals("", app.getHistory().getMessages().getValue().draft);
    }

    @Test
    public void terminalStatusesApprovalIdsAndRetryRequests() throws Exception {
        for (String status : new String[] {"completed", "failed", "cancelled", "canceled", "interrupted"}) {
            assertTrue(status, SharedChatSupport.terminalStatuses.contains(status));
            assertFalse(status, ChatRequestJson.isActive(new JSONObject().put("status", status)));
        }
        assertTrue(ChatRequestJson.isActive(new JSONObject().put("status", "submission_unknown")));
        assertEquals("a1", ChatRequestJson.approvalId(new JSONObject().put("id", "a1").put("approval_id", "a2")));
        assertEquals("a2", ChatRequestJson.approvalId(new JSONObject().put("id", JSONObject.NULL).put("approval_id", "a2")));
        assertEquals("", ChatRequestJson.approvalId(new JSONObject()));
        try {
            SharedChats.buildRetryRequest(app);
            throw new AssertionError("a chat without prompt or link built a retry");
        } catch (IllegalStateException expected) {
            assertEquals("Sync to restore this prompt", expected.getMessage());
        }
    }

    /** Asks in a shared chat from a worker thread, as a screen would; returns the output or the error. */
    private String ask(String chat, String question) throws Exception {
        String[] answer = new String[1];
        Thread asker = new Thread(() -> {
            try {
                answer[0] = (String) BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (scope, cont) ->
                        SharedChats.askSharedChat(app, chat, question, "", null, id -> Unit.INSTANCE, line -> Unit.INSTANCE, cont));
            } catch (Exception e) {
                answer[0] = "failed: " + e.getMessage();
            }
        });
        asker.start();
        await(() -> !asker.isAlive());
        return answer[0];
    }
}
