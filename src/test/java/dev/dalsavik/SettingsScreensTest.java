/*
 * Drives the settings screens through their rows and checks what reaches the store and the root
 * command log. The first test covers the connection, speech, sounds and display screens. It also
 * covers recovery from an unreadable config file. The second test covers the power and system
 * rows, whose commands are awaited through SuLog. The static helpers find views by contained text,
 * click their nearest clickable ancestor and list views in screen order, and QuickControlsTest
 * reuses them.
 */
package dev.dalsavik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import actions.Screen;
import app.chat.ChatConfig;
import app.store.AppStore;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import stubs.root.SuLog;

/** J8: the settings screens show the saved config, save changes through the store, and run the power rows as root. */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {

    @Test
    public void screensShowAndSaveTheConfig() throws Exception {
        // Each test builds its own activity; `getApp()` gives the store that every screen reads
        // and saves.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        AppStore store = settings.getApp().getStore();
        // `navigate` replaces the shown screen in the same activity, so view lookups after it see
        // only the new screen's views.
        settings.navigate(Screen.CONNECTION);
        EditText url = views(settings, EditText.class).get(0);
        url.setText("ftp://hermes.example");
        click(settings, "Save connection");
        // An unsupported scheme is rejected on the field itself with an error set on the EditText.
        assertNotNull("a bad URL is marked on its field", url.getError());
        // The rejected save leaves the stored URL at the default of a fresh ChatConfig.
        assertEquals(new ChatConfig().connection.url, store.current().connection.url);
        url.setText("https://hermes.example/v1");
        click(settings, "Save connection");
        assertEquals("https://hermes.example/v1", store.current().connection.url);
        // Looks the field up again after the save to check the screen shows the stored value.
        assertEquals("https://hermes.example/v1", views(settings, EditText.class).get(0).getText().toString());

        // The speech screen compares and saves the same fields: after a save nothing is unsaved.
        settings.navigate(Screen.SPEECH);
        // Index 5 is the sixth EditText of the speech screen in layout order, which the test
        // expects to be the voice field.
        views(settings, EditText.class).get(5).setText("verse");
        // The unsaved check reports true while a field differs from the stored config, and false
        // once the save has brought them level.
        assertTrue(settings.getUnsavedCheck().invoke());
        click(settings, "Save speech services");
        assertEquals("verse", store.current().speech.voice);
        assertFalse(settings.getUnsavedCheck().invoke());

        settings.navigate(Screen.SOUNDS);
        click(settings, "Quiet mode");
        assertTrue(store.current().quietMode);

        settings.navigate(Screen.DISPLAY);
        click(settings, "Screen timeout");
        // Item 4 is the fifth choice of the timeout dialog, expected to be 120 seconds. The row
        // label is then checked for the new value.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(4);
        assertEquals(120, store.current().power.screenTimeoutSec);
        assertNotNull(find(settings, "120 seconds"));

        // A settings file that cannot be read: Retry loading reports it until the file reads again.
        java.io.File config = new java.io.File(settings.getFilesDir(), "config.json");
        // Writes text that is not valid JSON into the config file, and `reload` makes the store
        // try to read it.
        java.nio.file.Files.writeString(config.toPath(), "{broken");
        store.reload();
        settings.navigate(Screen.INDEX);
        // With the file unreadable, the retry row stays and each retry reports the failure in a
        // toast.
        click(settings, "Retry loading settings");
        assertTrue(org.robolectric.shadows.ShadowToast.getTextOfLatestToast().startsWith("Settings could not be loaded"));
        // Deleting the file lets the next retry succeed, and the row is no longer on the screen,
        // so `find` returns null.
        assertTrue(config.delete());
        click(settings, "Retry loading settings");
        assertNull(find(settings, "Retry loading settings"));
    }

    @Test
    public void powerRowsRunTheirRootCommands() throws Exception {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // The mark is taken before the power screen opens, so the awaited commands come from the
        // rows touched below.
        SuLog su = SuLog.mark();
        settings.navigate(Screen.POWER);
        click(settings, "Radio sleep delay");
        // Item 0 of the radio sleep dialog is expected to be "never", stored as 0 minutes and
        // shown as "Never sleeps".
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals(0, settings.getApp().getStore().current().power.wifiIdleMinutes);
        assertNotNull("after Never sleep the row says so", find(settings, "Never sleeps"));
        click(settings, "Use cellular data");
        su.await("svc data enable");
        // The screen timeout command for 60000 ms is also awaited after the power rows, though no
        // timeout row is touched in this test.
        su.await("settings put system screen_off_timeout 60000");

        settings.navigate(Screen.SYSTEM);
        click(settings, "Sleep now");
        su.await("input keyevent 223");
        click(settings, "Restart");
        // Restart and Power off both ask first; no root command is expected until the positive
        // button is pressed.
        confirm();
        su.await("svc power reboot");
        click(settings, "Power off");
        confirm();
        su.await("svc power shutdown");
    }

    /**
     * Presses the positive button of the latest dialog, then idles the main looper so work posted
     * by the click runs. A missing dialog ends in a NullPointerException.
     */
    private static void confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Walks the screen in display order and returns the first TextView whose text contains
     * `label`, or null. Matching is a case-sensitive substring test, so the first row containing
     * the label wins.
     */
    static View find(Activity screen, String label) {
        for (TextView view : views(screen, TextView.class)) if (view.getText().toString().contains(label)) return view;
        return null;
    }

    static void click(Activity screen, String label) {
        // An unknown label gives null here and fails with a NullPointerException in the loop
        // below. The loop climbs from the text to the first clickable ancestor, such as the row
        // holding it.
        View view = find(screen, label);
        while (!view.isClickable()) view = (View) view.getParent();
        view.performClick();
        // Idling the main looper runs anything the click posted before the test asserts.
        ShadowLooper.idleMainLooper();
    }

    /** The screen's views of a type, in the order they show. */
    static <T extends View> List<T> views(Activity screen, Class<T> type) {
        // A depth-first pre-order walk that uses the deque as a stack, so it needs no recursion.
        List<T> found = new ArrayList<>();
        // Starts at the decor view, so window decoration is walked along with the content.
        ArrayDeque<View> queue = new ArrayDeque<>(List.of(screen.getWindow().getDecorView()));
        while (!queue.isEmpty()) {
            View view = queue.removeFirst();
            if (type.isInstance(view)) found.add(type.cast(view));
            // Children are pushed last to first so child 0 comes off first. For a group with
            // children A and B, B is pushed, then A; A pops, its own children go on top, and A's
            // whole subtree is listed before B.
            if (view instanceof ViewGroup) for (int i = ((ViewGroup) view).getChildCount() - 1; i >= 0; i--) queue.addFirst(((ViewGroup) view).getChildAt(i));
        }
        return found;
    }
}
