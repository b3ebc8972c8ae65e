/*
 * Pairing tests for setup, each with its own bridge and with camera access granted. In the first,
 * a QR code is shown to the scanner, the scanner's result is handed back to setup, and Pair leads
 * to the practice step. The token is then checked as sealed on disk and sent as a bearer header.
 * The second types a wrong code, then an expired one, and expects a refusal toast for each with no
 * pairing. The third restarts the app with a stored identity and expects it to reconnect when the
 * charger is plugged in. The static `texts` and `await` are shared with HerdLiveTest.
 */
package dev.dalsavik.herdr.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import app.drawer.SetupStep;
import app.relay.HerdrConnection;
import dev.dalsavik.App;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import stubs.bridge.BridgeStubServer;
import stubs.camera.CameraStandIn;
import stubs.keystore.AndroidKeyStoreStandIn;

/** J12: setup pairs with the bridge from a scanned code; a wrong or expired code is refused. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
public class PairingTest {

    private BridgeStubServer bridge;
    private App app;

    @Before
    public void setUp() throws Exception {
        bridge = new BridgeStubServer();
        bridge.start();
        app = (App) RuntimeEnvironment.getApplication();
        // Installed before any pairing so the identity can be sealed through the keystore.
        AndroidKeyStoreStandIn.install();
        // The camera is installed and its permission granted in setup, used by the scan test.
        CameraStandIn.install(app);
        shadowOf(app).grantPermissions("android.permission.CAMERA");
    }

    @After
    public void tearDown() {
        bridge.stop();
    }

    @Test
    public void scannedCodePairsAndTheTokenIsUsedAfter() throws Exception {
        // Setup starts at the step named in "herdr.setup.step", here the network step with the
        // SCAN button.
        SetupActivity setup = Robolectric.buildActivity(SetupActivity.class,
                new Intent().putExtra("herdr.setup.step", "NETWORK")).setup().get();
        click(setup, "SCAN");
        // Setup starts the scanner for a result; the scanner is built from that same intent.
        ShadowActivity.IntentForResult scan = shadowOf(setup).getNextStartedActivityForResult();
        QrScanActivity scanner = Robolectric.buildActivity(QrScanActivity.class, scan.intent).setup().get();
        // The scanner is expected to accept the first frame showing the bridge's pairing link.
        assertEquals(1, CameraStandIn.show(scanner, bridge.pairingLink()));
        await(scanner::isFinishing);
        // Robolectric does not route results between separately built activities, so the scanner's
        // result is passed back to setup by hand.
        shadowOf(setup).receiveResult(scan.intent, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        assertEquals(SetupStep.CONFIRM, setup.step);

        // After the scan, setup is on the confirm step, where Pair starts the pairing with the
        // scanned code.
        click(setup, "Pair");
        HerdrConnection herd = app.getHerdrConnection();
        // Pairing runs off the main thread; reaching the practice step means it finished.
        await(() -> setup.step == SetupStep.PRACTICE);
        assertTrue(herd.isPaired());
        assertEquals(bridge.baseUrl(), herd.getUrl());
        // The token is sealed in the identity file, and it is what later calls carry.
        assertFalse(new String(java.nio.file.Files.readAllBytes(app.getFilesDir().toPath().resolve("herdr-identity.enc"))).contains("hb_"));
        // `fetchSnapshot` makes a request with the stored credentials so the header the bridge saw
        // can be compared with the token.
        herd.getCredentials().fetchSnapshot();
        String auth = bridge.requests("GET", "/v1/snapshot").get(0).headers.get("authorization");
        assertEquals("Bearer " + herd.getCredentials().token, auth);
    }

    @Test
    public void wrongOrExpiredCodeIsRefusedWithItsMessage() throws Exception {
        SetupActivity setup = Robolectric.buildActivity(SetupActivity.class,
                new Intent().putExtra("herdr.setup.step", "TYPE")).setup().get();
        // The fields are read directly from setup's address and code holders on the typing step.
        EditText address = (EditText) setup.addressField.getValue();
        EditText code = (EditText) setup.codeField.getValue();
        address.setText(bridge.baseUrl());
        code.setText("000000x");
        // Pairing with a code the bridge never issued; `pairing` drops back to false once the
        // attempt ends.
        click(setup, "Pair");
        await(() -> !setup.pairing);
        assertEquals("That code isn't right. Run enroll again for a new one.", ShadowToast.getTextOfLatestToast());

        // A genuine code, now expired, must give its own message, and setup must stay on the
        // typing step unpaired.
        bridge.expirePairingCode();
        code.setText(bridge.pairingCode());
        click(setup, "Pair");
        await(() -> !setup.pairing);
        assertEquals("That code has expired. Run enroll again for a new one.", ShadowToast.getTextOfLatestToast());
        assertEquals(SetupStep.TYPE, setup.step);
        assertFalse(app.getHerdrConnection().isPaired());
    }

    @Test
    public void storedIdentityIsFollowedOnTheChargerAfterTheAppStarts() throws Exception {
        // Pairing directly stores the identity without going through the setup screens.
        app.getHerdrConnection().pair(bridge.baseUrl(), bridge.issueToken());
        // The app starts again (a new process) with the identity stored; the old connection is gone.
        for (android.content.BroadcastReceiver old : shadowOf(app).getReceiversForIntent(new Intent(Intent.ACTION_POWER_CONNECTED))) app.unregisterReceiver(old);
        // Swapping in a new lazy holder means the next `getHerdrConnection` builds a new
        // connection instead of returning the paired one. The receivers unregistered above stop
        // the old connection from hearing the charger.
        java.lang.reflect.Field holder = App.class.getField("herdrConnectionHolder");
        holder.setAccessible(true);
        holder.set(app, kotlin.LazyKt.lazy(new app.actions.AppAction(app, 5)));
        // onCreate runs as if the app had started again; the charger broadcast should then open
        // one stream from the stored identity.
        app.onCreate();
        app.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        await(() -> bridge.openStreams() == 1);
    }

    /** Clicks the view whose text is exactly label (or its clickable parent). */
    private static void click(android.app.Activity screen, String label) {
        // An unknown label gives null here, and the loop below then fails with a
        // NullPointerException.
        View view = find(screen.getWindow().getDecorView(), label);
        while (!view.isClickable()) view = (View) view.getParent();
        // No looper idle after the click; the `await` calls that follow idle it while they poll.
        view.performClick();
    }

    private static View find(View view, String label) {
        // Matching is exact, unlike the substring match in BridgeScreenTest: "Pair" does not match
        // "Pairing". The first match in depth-first order wins.
        if (view instanceof TextView && label.equals(((TextView) view).getText().toString())) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), label);
            if (found != null) return found;
        }
        return null;
    }

    /** The texts on a screen, one a line. */
    static String texts(View view) {
        // A TextView ends the descent with its own text. Visibility is not checked, so hidden
        // texts are included too.
        if (view instanceof TextView) return ((TextView) view).getText() + "\n";
        StringBuilder out = new StringBuilder();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) out.append(texts(((ViewGroup) view).getChildAt(i)));
        return out.toString();
    }

    /**
     * Polls until the condition holds or 30 s have passed, then fails with "timed out".
     */
    static void await(BooleanSupplier condition) throws InterruptedException {
        // Decoding the QR frame is heavy work: a loaded machine gets more time.
        long end = System.currentTimeMillis() + 30_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            // The app's clock moves with the wall clock (screens re-render and streams back off on it).
            ShadowLooper.idleMainLooper(20, java.util.concurrent.TimeUnit.MILLISECONDS);
            // The real sleep gives background threads, such as network and decoding, wall time to
            // finish between looper steps.
            Thread.sleep(20);
        }
    }
}
