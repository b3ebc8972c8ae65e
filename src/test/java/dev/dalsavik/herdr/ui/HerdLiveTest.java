/*
 * Follows a paired herd live: setup pairs with a fresh bridge, plugs in the charger, opens the
 * herd screen and waits for one open stream. The tests then change agents on the bridge and check
 * the agent store, the screen's texts and posted notifications. One test restarts the bridge to
 * check reconnection. The other revokes tokens to check that the app unpairs and erases the herd.
 * Waiting and text collection come from PairingTest, so each wait allows 30 s.
 */
package dev.dalsavik.herdr.ui;

import static dev.dalsavik.herdr.ui.PairingTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import app.relay.AgentStore;
import app.relay.ConnectionState;
import app.relay.HerdrConnection;
import app.terminal.AgentState;
import dev.dalsavik.App;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.bridge.BridgeStubServer;
import stubs.keystore.AndroidKeyStoreStandIn;

/** J13: the herd screen follows the bridge live, reconnects after a restart, and a 401 unpairs. */
@RunWith(RobolectricTestRunner.class)
public class HerdLiveTest {

    /**
     * A fresh bridge per test, stopped in tearDown.
     */
    private BridgeStubServer bridge;
    private HerdrConnection herd;
    /**
     * The herd connection's agent store, read directly to check states without going through the
     * screen.
     */
    private AgentStore store;
    private HerdActivity screen;
    /**
     * Kept so the test can pause the herd screen and check notifications when it is not in front.
     */
    private org.robolectric.android.controller.ActivityController<HerdActivity> controller;

    @Before
    public void setUp() throws Exception {
        bridge = new BridgeStubServer();
        bridge.start();
        App app = (App) RuntimeEnvironment.getApplication();
        AndroidKeyStoreStandIn.install();
        // Notifications are posted only with this permission, which the notification check relies
        // on.
        shadowOf(app).grantPermissions("android.permission.POST_NOTIFICATIONS");
        herd = app.getHerdrConnection();
        herd.pair(bridge.baseUrl(), bridge.issueToken());
        // On the charger the herd is followed.
        app.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        // The store is taken after pairing and the charger broadcast; the tests assert on this
        // instance.
        store = herd.agentStore;
        controller = Robolectric.buildActivity(HerdActivity.class).setup();
        screen = controller.get();
        // LIVE alone is not enough: exactly one open stream shows the bridge is serving this
        // connection.
        await(() -> store.connection == ConnectionState.LIVE && bridge.openStreams() == 1);
    }

    @After
    public void tearDown() {
        bridge.stop();
    }

    @Test
    public void changesOnTheBridgeShowWithoutRestartAndAfterReconnecting() throws Exception {
        // "4 SHEEP" marks the first snapshot as rendered; the texts at that point are the baseline
        // for the change below.
        await(() -> texts().contains("4 SHEEP"));
        String before = texts();
        bridge.changeAgent("s-sensor", new JSONObject().put("state", "failed").put("status_text", "log.py crashed"));
        // The changed agent must reach both the store and the screen without reopening it.
        await(() -> store.find("s-sensor").state == AgentState.FAILED && !texts().equals(before));
        // Needing the user shows on the herd while it is in front; away from it, a notification opens the herd.
        NotificationManager shade = screen.getSystemService(NotificationManager.class);
        bridge.changeAgent("s-web", new JSONObject().put("state", "approval_required"));
        await(() -> texts().contains("webshop on studio: Needs approval"));
        // Notifications use the session id's hash code as their id. None is posted while the herd
        // screen is in front.
        assertNull(shadowOf(shade).getNotification("s-web".hashCode()));
        // Pausing takes the screen out of front, so the next state needing the user is expected as
        // a notification.
        controller.pause();
        bridge.changeAgent("s-web", new JSONObject().put("state", "blocked"));
        await(() -> shadowOf(shade).getNotification("s-web".hashCode()) != null);
        Notification posted = shadowOf(shade).getNotification("s-web".hashCode());
        // The notification's content intent opens the herd screen.
        assertEquals(HerdActivity.class.getName(), shadowOf(posted.contentIntent).getSavedIntent().getComponent().getClassName());

        // The restart drops the stream; the wait for one open stream again shows that the app
        // reconnected by itself.
        bridge.restart();
        await(() -> bridge.openStreams() == 1);
        bridge.changeAgent("s-docs", new JSONObject().put("state", "working"));
        await(() -> store.find("s-docs").state == AgentState.WORKING);
        // After reconnecting, the connection is back to LIVE and the later change has arrived.
        assertEquals(ConnectionState.LIVE, store.connection);
    }

    @Test
    public void revokedTokenUnpairsAndErasesTheHerd() throws Exception {
        // With tokens revoked, the reconnect after the restart is refused, and the app is expected
        // to unpair.
        bridge.revokeTokens();
        bridge.restart();
        await(() -> !herd.isPaired());
        assertEquals(ConnectionState.UNPAIRED, store.connection);
        assertTrue(store.list().isEmpty());
        // Unpairing clears the stored URL to the empty string and empties the agent list.
        assertEquals("", herd.getUrl());
        await(() -> texts().contains("NOT PAIRED"));
        // A revoke message is kept for the user.
        assertNotEquals(null, herd.revokeMessage);
    }

    /**
     * Collects every TextView's text under the herd screen's decor view, one a line.
     */
    private String texts() {
        return PairingTest.texts(screen.getWindow().getDecorView());
    }
}
