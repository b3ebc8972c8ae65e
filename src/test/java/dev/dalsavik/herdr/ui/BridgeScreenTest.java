/*
 * Shared base for screen tests that talk to a bridge server: before each test it starts the server
 * and pairs the app with a freshly issued token. It then plugs the phone into the charger and
 * waits until the herd connection is live. Subclasses inherit that setup and the server stop after
 * each test. They use `open` and `next` to start screens, `tap` and `confirm` to act, and
 * `awaitText` and `await` to poll. Those helpers look only at visible views and keep idling the
 * main looper while they wait.
 */
package dev.dalsavik.herdr.ui;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.relay.ConnectionState;
import dev.dalsavik.App;

import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import stubs.bridge.BridgeStubServer;
import stubs.keystore.AndroidKeyStoreStandIn;

/** Gives the app a bridge identity as pairing stores it (on the charger, so it follows the herd), and opens screens as the app does. */
@RunWith(RobolectricTestRunner.class)
public abstract class BridgeScreenTest {
    /**
     * A new bridge server is made for every test, and `stop` shuts it down afterwards.
     */
    protected BridgeStubServer bridge;
    protected App app;

    @Before
    public void pair() throws Exception {
        // The bridge is created with its work delay set to 0 ms.
        bridge = new BridgeStubServer().setWorkDelayMs(0);
        bridge.start();
        // Installed before pairing, which stores the identity through the keystore.
        AndroidKeyStoreStandIn.install();
        app = (App) RuntimeEnvironment.getApplication();
        app.getHerdrConnection().pair(bridge.baseUrl(), bridge.issueToken());
        // Per the class note, the app follows the herd only on the charger. The broadcast makes it
        // connect, and the wait below holds until the connection is LIVE.
        app.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        await(() -> app.getHerdrConnection().getState().connection == ConnectionState.LIVE, () -> "the herd");
    }

    @After
    public void stop() {
        bridge.stop();
    }

    protected Activity open(Class<? extends Activity> type, String session) {
        // The session id goes in the "herdr.session" extra; some tests pass null for screens that
        // need none.
        return Robolectric.buildActivity(type, new Intent(app, type).putExtra("herdr.session", session)).setup().get();
    }

    /** Opens the screen the app started last. */
    @SuppressWarnings("unchecked")
    protected Activity next() throws ClassNotFoundException {
        Intent intent = Shadows.shadowOf(app).getNextStartedActivity();
        // Rebuilds the activity named by the intent's component, so the intent must be explicit;
        // one without a component fails here.
        return Robolectric.buildActivity((Class<? extends Activity>) Class.forName(intent.getComponent().getClassName()), intent).setup().get();
    }

    protected static void tap(Activity screen, String label) {
        View view = find(screen.getWindow().getDecorView(), label);
        assertTrue("nothing labelled '" + label + "' in: " + texts(screen), view != null);
        while (!view.isClickable() && view.getParent() instanceof View) view = (View) view.getParent();
        view.performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Presses the positive button of the dialog shown last. */
    protected static void confirm() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Fails clearly when no dialog was shown, or when the last one is already closed.
        assertTrue("no dialog", dialog != null && dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    protected static String texts(Activity screen) {
        // Idles first so that text updates posted by earlier actions are in the result.
        ShadowLooper.idleMainLooper();
        StringBuilder out = new StringBuilder();
        find(screen.getWindow().getDecorView(), out);
        return out.toString();
    }

    /** Waits (20 s at most) until the screen shows text, and returns its texts. */
    protected static String awaitText(Activity screen, String text) throws InterruptedException {
        // The failure message is built only on timeout, with the screen's texts joined by '|' onto
        // one line.
        await(() -> texts(screen).contains(text), () -> "'" + text + "' in: " + texts(screen).replace('\n', '|'));
        return texts(screen);
    }

    protected static void await(BooleanSupplier condition, String what) throws InterruptedException {
        await(condition, () -> what);
    }

    private static void await(BooleanSupplier condition, Supplier<String> what) throws InterruptedException {
        // Polls every 20 ms for up to 20 s, idling the main looper each round so the app's posted
        // work can bring the condition about.
        for (long end = System.currentTimeMillis() + 20_000; !condition.getAsBoolean(); Thread.sleep(20)) {
            if (System.currentTimeMillis() > end) throw new AssertionError("waited in vain for " + what.get());
            ShadowLooper.idleMainLooper();
        }
    }

    /** The first visible view whose text contains label (label null: appends every text to out). */
    private static View find(View view, Object label) {
        // Invisible and gone views are skipped with their whole subtree in both modes, so hidden
        // text is neither found nor collected.
        if (view.getVisibility() != View.VISIBLE) return null;
        CharSequence text = view instanceof TextView ? ((TextView) view).getText() : null;
        // When `label` is a StringBuilder, every text is appended and null is returned, so the
        // whole visible tree is walked. When it is a String, the first view containing it ends the
        // search.
        if (text != null && label instanceof StringBuilder) ((StringBuilder) label).append(text).append('\n');
        else if (text != null && text.toString().contains((String) label)) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), label);
            if (found != null) return found;
        }
        return null;
    }
}
