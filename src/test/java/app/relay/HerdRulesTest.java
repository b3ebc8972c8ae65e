package app.relay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Intent;

import app.json.HerdUtils;
import app.terminal.AgentState;
import app.terminal.Machine;
import app.terminal.TerminalEvent;
import com.sun.net.httpserver.HttpServer;
import dev.dalsavik.App;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import stubs.bridge.BridgeStubServer;
import stubs.keystore.AndroidKeyStoreStandIn;

/**
 * J13's rules: a snapshot and the events after it merge into the herd, with notices only for news;
 * a bridge that fails is tried again after 1, 2, 4, 8, 16, then every 30 seconds.
 */
@RunWith(RobolectricTestRunner.class)
public class HerdRulesTest {

    @Test
    public void snapshotThenEventsMergeIntoTheHerd() throws Exception {
        BridgeStubServer bridge = new BridgeStubServer();
        AgentStore store = new AgentStore();
        try {
            List<Notice> notices = store.apply(new Credentials(bridge.start(), bridge.issueToken()).fetchSnapshot());
            assertEquals(4, store.list().size());
            assertEquals("apr-1", store.findPeer("s-api").approvalId);
            // The snapshot's agents that need the user are news once: the question and the finished work.
            assertEquals(List.of(AgentState.APPROVAL_REQUIRED, AgentState.COMPLETED_UNSEEN), List.of(notices.get(0).state, notices.get(1).state));

            // A changed agent replaces its entry; the same state again is no news.
            bridge.changeAgent("s-web", new JSONObject().put("state", "failed"));
            assertEquals(AgentState.FAILED, store.applyEvent(last(bridge)).state);
            assertEquals(AgentState.FAILED, store.find("s-web").state);
            bridge.changeAgent("s-web", new JSONObject().put("status_text", "still failed"));
            assertNull(store.applyEvent(last(bridge)));
            assertEquals(4, store.list().size());

            // A host going down flips its flag; a resolved question leaves the open questions.
            bridge.setMachineConnected("m-studio", false);
            List<JSONObject> events = bridge.events();
            for (JSONObject event : events.subList(2, events.size())) store.applyEvent(HerdUtils.parseEvent(event));
            for (Machine m : store.machines) assertEquals(!m.id.equals("m-studio") && !m.id.equals("m-garage"), m.connected);
            assertEquals(String.valueOf(events.size()), store.cursor);
            bridge.changeAgent("s-api", new JSONObject().put("state", "idle"));
            store.applyEvent(HerdUtils.parseEvent(new JSONObject().put("event_id", "e").put("cursor", "99").put("type", "approval.resolved")
                    .put("session_id", "s-api").put("payload", new JSONObject().put("session", bridge.agent("s-api")))));
            assertNull(store.findPeer("s-api"));
            assertEquals(AgentState.IDLE, store.find("s-api").state);
        } finally {
            bridge.stop();
        }
    }

    @Test
    public void failedConnectsBackOffDoublingUpToThirtySeconds() throws Exception {
        // A bridge that answers every call with 503: each try is one request.
        AtomicInteger tries = new AtomicInteger();
        HttpServer busy = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        busy.createContext("/", exchange -> {
            tries.incrementAndGet();
            byte[] body = "{\"error\":{\"code\":\"busy\",\"message\":\"Bridge busy\"}}".getBytes();
            exchange.sendResponseHeaders(503, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        busy.start();
        try {
            App app = (App) RuntimeEnvironment.getApplication();
            AndroidKeyStoreStandIn.install();
            HerdrConnection herd = app.getHerdrConnection();
            herd.pair("http://127.0.0.1:" + busy.getAddress().getPort(), "token");
            app.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
            int expected = 1;
            awaitTries(tries, expected);
            for (long wait : new long[] {1000, 2000, 4000, 8000, 16000, 30000, 30000}) {
                // No try before the wait is over, one right after it; the phone stays paired.
                ShadowLooper.idleMainLooper(wait - 100, TimeUnit.MILLISECONDS);
                awaitTries(tries, expected);
                ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
                awaitTries(tries, ++expected);
                assertEquals(ConnectionState.RECONNECTING, herd.agentStore.connection);
            }
            assertFalse(herd.getUrl().isEmpty());
        } finally {
            busy.stop(0);
        }
    }

    /** Waits (without moving the app's clock) until the bridge got count tries, and checks there are no more. */
    private static void awaitTries(AtomicInteger tries, int count) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 5000; tries.get() < count && System.currentTimeMillis() < end; Thread.sleep(10)) {
            ShadowLooper.idleMainLooper();
        }
        Thread.sleep(150);
        ShadowLooper.idleMainLooper();
        assertEquals(count, tries.get());
    }

    private static TerminalEvent last(BridgeStubServer bridge) {
        List<JSONObject> events = bridge.events();
        return HerdUtils.parseEvent(events.get(events.size() - 1));
    }
}
