package dev.dalsavik.hermes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import app.chat.ServerConfig;
import app.chat.SessionLink;
import dev.dalsavik.App;
import dev.dalsavik.HomeActivity;
import dev.dalsavik.R;
import hermes.HermesRun;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import stubs.hermes.HermesStubServer;

/** J11: the Hermes panel saves device access (refusing bad values) and acts on the current task. */
@RunWith(RobolectricTestRunner.class)
public class HermesPanelTest {
    static final String TOKEN = "0123456789abcdef0123456789abcdef";

    private final HermesStubServer hermes = new HermesStubServer();
    private App app;

    @Before
    public void setUp() throws Exception {
        String url = hermes.setDeltaDelayMs(0).start() + "/v1";
        app = (App) RuntimeEnvironment.getApplication();
        app.getDeviceApi().port = 0;
        app.getStore().update(c -> c.withConnection(new ServerConfig(url, "key", c.connection.model, c.connection.name, c.connection.provider))
                .withDevice(new SessionLink(false, TOKEN, false, 20, "", true, true, false, false, false)));
    }

    @After
    public void tearDown() {
        hermes.stop();
        app.getDeviceApi().clear();
    }

    @Test
    public void saveStoresDeviceAccessAndRefusesBadValues() {
        HermesActivity panel = Robolectric.buildActivity(HermesActivity.class).setup().get();
        View root = panel.getWindow().getDecorView();
        panel.accessSwitch.setChecked(true);
        panel.relaySwitch.setChecked(true);
        panel.phoneField.setText("+1 555 0100");
        EditText limit = (EditText) labelled(root, "Texts per day");
        limit.setText("900");
        labelled(root, "Save").performClick();
        assertEquals("The daily text limit must be between 0 and 500", ShadowToast.getTextOfLatestToast());
        assertTrue(!panel.isFinishing() && !app.getStore().current().device.accessEnabled);

        limit.setText("2");
        labelled(root, "Save").performClick();
        SessionLink saved = app.getStore().current().device;
        assertTrue(panel.isFinishing() && saved.accessEnabled && saved.relayTexts);
        assertEquals(2, saved.dailyTextLimit);
        assertEquals("+1 555 0100", saved.phoneNumber);
        assertNotNull("the device API listens once access is on", app.getDeviceApi().serverSocket);
    }

    @Test
    public void waitingTaskIsApprovedThenArchived() throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ((EditText) home.findViewById(R.id.input)).setText("please approve this change");
        home.findViewById(R.id.send).performClick();
        await(() -> run() != null && run().approval != null);

        HermesActivity panel = Robolectric.buildActivity(HermesActivity.class).setup().get();
        View root = panel.getWindow().getDecorView();
        labelled(root, "Review request").performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> run() != null && "completed".equals(run().status));
        assertEquals(1, hermes.requests("POST", "/approval").size());
        await(() -> labelled(root, "Read result") != null);

        labelled(root, "Archive task record").performClick();
        await(() -> run() == null && labelled(root, "Read result") == null);
        assertNull(labelled(root, "Current task"));
    }

    private HermesRun run() {
        return app.getTimers().state.getValue().run;
    }

    public static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            if (done.getAsBoolean()) return;
            Thread.sleep(20);
        }
        throw new AssertionError("timed out");
    }

    /** The first shown view whose text is label or whose hint contains it (or its clickable parent). */
    public static View labelled(View view, String label) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            if (String.valueOf(text.getText()).equals(label) || String.valueOf(text.getHint()).contains(label)) {
                View clickable = view;
                while (!clickable.isClickable() && !(clickable instanceof EditText) && clickable.getParent() instanceof View) clickable = (View) clickable.getParent();
                return clickable;
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = labelled(((ViewGroup) view).getChildAt(i), label);
                if (found != null) return found;
            }
        }
        return null;
    }
}
