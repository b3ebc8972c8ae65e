/*
 * Runs the workspace rules against a WorkspaceStubServer, which is started with no step delay
 * before each test and stopped after it. The tests cover merging the cached lists with the host's
 * live ones and pruning of legacy fields when workspace.json is loaded. They also check that a
 * publish the host refuses with 409 or 423 leaves the local draft untouched. Suspend functions are
 * called from Java through BuildersKt.runBlocking, which passes each lambda the continuation that
 * the suspend call needs.
 */
package app.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import dev.dalsavik.App;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.workspace.WorkspaceStubServer;

/** The rules the workspace jobs rest on: merge, legacy-field pruning, lease and revision conflicts. */
@RunWith(RobolectricTestRunner.class)
public class WorkspaceRulesTest {
    /**
     * JUnit builds a new instance for each test, so each test gets its own stub server.
     */
    private final WorkspaceStubServer host = new WorkspaceStubServer();
    private App app;

    @Before
    public void setUp() throws Exception {
        // A step delay of 0 lets the stub answer at once, so the blocking calls in these tests do
        // not wait.
        host.setStepDelayMs(0).start();
        app = (App) RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void mergeKeepsLocalEditsTakesNewerRemoteAndKeepsLocallyFinishedRuns() throws Exception {
        // A fresh temporary directory means the store starts empty and never touches the app's own
        // workspace files.
        WorkspaceStore store = new WorkspaceStore(Files.createTempDirectory("ws").toFile());
        store.putItem("notes", note("clean", 1, "old"));
        store.putItem("notes", note("gone", 1, "dropped"));
        store.putItem("notes", note("pending", 0, "mine").put("pending", true));
        // The cache clock read here is the cutoff for the merge below. "edited" is put after it
        // and must keep its local text. "clean", put before it, must take the host's text at
        // revision 2.
        long cutoff = store.workspace.optLong("cache_clock");
        store.putItem("notes", note("edited", 2, "edited here"));
        store.putItem("runs", new JSONObject().put("id", "r1").put("status", "canceled"));
        // The host list leaves out "gone", which must then disappear. "pending" keeps "mine"
        // although the host has revision 3, because it is flagged pending. "new" exists only on
        // the host and is added.
        store.mergeLive("notes", Arrays.asList(note("clean", 2, "from host"), note("pending", 3, "theirs"),
                note("edited", 3, "theirs"), note("new", 1, "new on host")), cutoff);
        // The run's cutoff is the clock after every put, so the locally "canceled" r1 counts as
        // changed before it, against the host's "running" at revision 5.
        store.mergeLive("runs", Arrays.asList(new JSONObject().put("id", "r1").put("status", "running").put("revision", 5)), store.workspace.optLong("cache_clock"));

        assertEquals("from host", store.find("notes", "clean").getString("text"));
        assertEquals("mine", store.find("notes", "pending").getString("text"));
        assertEquals("edited here", store.find("notes", "edited").getString("text"));
        assertEquals("new on host", store.find("notes", "new").getString("text"));
        assertEquals(null, store.find("notes", "gone"));
        // Slip: "canceled" was missing from pickNewer's finished statuses, so a stale remote status won.
        assertEquals("canceled", store.find("runs", "r1").getString("status"));
    }

    @Test
    public void legacyFieldsArePrunedOnLoadAndARecoveredDraftStillPublishes() throws Exception {
        // This directory under the app's files dir is where a new WorkspaceSync reads
        // workspace.json from, as the read-back below shows.
        File dir = new File(app.getFilesDir(), "workspace");
        dir.mkdirs();
        host.addPrompt("p1", "Trip", "Plan it", "north gate");
        // The draft starts as a copy of the host's prompt, with legacy lease_token and state
        // fields and a changed title for the later publish to carry.
        JSONObject draft = new JSONObject(host.prompt("p1").toString()).put("lease_token", "stale").put("state", "x").put("title", "Trip v2");
        Files.writeString(new File(dir, "workspace.json").toPath(), new JSONObject()
                .put("notes", new JSONArray().put(note("n1", 1, "t").put("capture_hash", "abc")))
                .put("drafts", new JSONArray().put(draft)).toString());
        // Building the sync loads workspace.json and writes it back, so the file on disk can be
        // checked right after.
        WorkspaceSync sync = new WorkspaceSync(app);
        String onDisk = Files.readString(new File(dir, "workspace.json").toPath());
        // The quotes around state make the check match only that key, not the word inside other
        // text.
        assertFalse(onDisk, onDisk.contains("capture_hash") || onDisk.contains("lease_token") || onDisk.contains("\"state\""));

        // Slip: the pruned lease_token was then read by PromptLeaseSync, so a recovered draft could not publish.
        sync.pairing.pair(host.baseUrl(), host.deviceToken(), WorkspaceStubServer.HOST_NAME);
        JSONObject recovered = sync.store.find("drafts", "p1");
        BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (scope, c) -> sync.publishPrompt(recovered, c));
        assertEquals("Trip v2", host.prompt("p1").getString("title"));
        assertEquals(null, sync.store.find("drafts", "p1"));
    }

    @Test
    public void leaseHeldElsewhereAndStaleRevisionKeepTheLocalDraft() throws Exception {
        // The app's shared WorkspaceSync is used here, unlike the privately built one in the test
        // above.
        WorkspaceSync sync = app.getWorkQueue();
        sync.pairing.pair(host.baseUrl(), host.deviceToken(), WorkspaceStubServer.HOST_NAME);
        host.addPrompt("p1", "Trip", "Plan it", "north gate");
        // runBlocking returns Object, hence the cast to the loaded prompt.
        JSONObject mine = (JSONObject) BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (s, c) -> sync.loadPrompt("p1", true, c));
        mine.put("instruction", "Plan it twice");

        // The console edit makes the loaded copy's revision stale, so the publish must be refused
        // with 409.
        host.editPrompt("p1", "Trip", "Changed on the console");
        expectFailure(sync, mine, 409);
        assertEquals("Plan it twice", sync.store.find("drafts", "p1").getString("instruction"));
        assertEquals("Changed on the console", host.prompt("p1").getString("instruction"));

        // The prompt's lease is now taken by another device, so the next publish must be refused
        // with 423.
        host.holdLease("p1");
        expectFailure(sync, mine, 423);
        assertEquals("Plan it twice", sync.store.find("drafts", "p1").getString("instruction"));
        assertEquals("Changed on the console", host.prompt("p1").getString("instruction"));
    }

    /** The host refuses the publish with code (409 stale revision, 423 lease held elsewhere). */
    private void expectFailure(WorkspaceSync sync, JSONObject prompt, int code) throws Exception {
        // Publishing a copy keeps mine exactly as loaded for the next conflict check, whatever
        // publishPrompt does to its argument.
        JSONObject copy = new JSONObject(prompt.toString());
        try {
            BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (scope, c) -> sync.publishPrompt(copy, c));
            fail("published despite the conflict");
        } catch (Exception e) {
            // fail() throws an AssertionError, which catch Exception does not take, so a publish
            // that succeeds still fails the test.
            assertTrue(e.toString(), e instanceof HostRequestException && ((HostRequestException) e).code == code);
        }
    }

    /**
     * In the built note the title equals the id, and updated_at equals the revision, so the two
     * move together in merges.
     */
    static JSONObject note(String id, long revision, String text) throws Exception {
        return new JSONObject().put("id", id).put("title", id).put("text", text).put("revision", revision).put("updated_at", revision);
    }
}
