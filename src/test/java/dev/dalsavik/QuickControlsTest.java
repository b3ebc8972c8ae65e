/*
 * Checks the quick controls screen end to end: the two sliders, the quiet and spoken-alert
 * toggles, the lock button and the three shortcut rows. Views are located with the `views` and
 * `click` helpers from SettingsScreensTest, so rows are found by their visible text. Changes are
 * checked in three places: the window, the app store and herdr connection, and the log of root
 * commands. The SuLog mark is taken before any control is used, so the root commands awaited later
 * are the ones the controls run.
 */
package dev.dalsavik;

import static dev.dalsavik.SettingsScreensTest.click;
import static dev.dalsavik.SettingsScreensTest.views;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioManager;
import android.provider.Settings;
import android.widget.SeekBar;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import dev.dalsavik.herdr.ui.HerdrSettingsActivity;
import stubs.root.SuLog;

/** J9: quick controls set brightness (through root), speech volume, quiet mode and spoken alerts, lock the screen and open their screens. */
@RunWith(RobolectricTestRunner.class)
public class QuickControlsTest {

    @Test
    public void controlsChangeTheDeviceAndTheConfig() throws Exception {
        // `setup()` takes the activity through create, start and resume, so its layout exists
        // before any view is looked up.
        QuickControlsActivity controls = Robolectric.buildActivity(QuickControlsActivity.class).setup().get();
        App app = controls.getApp();
        // `views` returns sliders in on-screen order, so index 0 must stay brightness and index 1
        // speech volume; reordering the layout breaks these lookups.
        List<SeekBar> sliders = views(controls, SeekBar.class);
        SuLog su = SuLog.mark();

        // Brightness shows on the window at once and is stored and set through root when the slider rests.
        SeekBar brightness = sliders.get(0);
        // Calls the listener directly with `fromUser` true instead of dragging. Progress 99 is
        // expected to give full window brightness, 1.0, right away.
        shadowOf(brightness).getOnSeekBarChangeListener().onProgressChanged(brightness, 99, true);
        assertEquals(1f, controls.getWindow().getAttributes().screenBrightness, 0.001f);
        // Advancing the main looper by 200 ms lets the delayed "slider rests" step run; without it
        // the store would still hold the old brightness and no root command would have been
        // issued.
        ShadowLooper.idleMainLooper(200, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertEquals(255, app.getStore().current().power.brightness);
        su.await("settings put system screen_brightness 255");

        SeekBar volume = sliders.get(1);
        shadowOf(volume).getOnSeekBarChangeListener().onProgressChanged(volume, 5, true);
        // Progress 5 is expected to land unchanged as the music stream volume, which Robolectric's
        // AudioManager reports back.
        assertEquals(5, controls.getSystemService(AudioManager.class).getStreamVolume(AudioManager.STREAM_MUSIC));

        click(controls, "Quiet mode");
        assertTrue(app.getStore().current().quietMode);
        // A speech key is stored before the alerts toggle is clicked; the assertion after it
        // expects the toggle to reach the herdr connection with a key present.
        app.getStore().save(c -> c.withSpeechKey("key"));
        click(controls, "Speak herdr alerts");
        assertTrue(app.getHerdrConnection().isSpeakAlerts());

        click(controls, "Lock screen");
        su.await("input keyevent 223");

        click(controls, "Wi-Fi");
        // `getNextStartedActivity` takes the started intents in order, so each shortcut click is
        // checked against the intent it started itself.
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(controls).getNextStartedActivity().getAction());
        click(controls, "Settings");
        assertEquals(SettingsActivity.class.getName(), shadowOf(controls).getNextStartedActivity().getComponent().getClassName());
        click(controls, "Herd");
        assertEquals(HerdrSettingsActivity.class.getName(), shadowOf(controls).getNextStartedActivity().getComponent().getClassName());
    }
}
