/*
 * Checks that PowerStateDispatcher sends one root command that clamps its values. A timeout of
 * 3600 s becomes 600000 ms and brightness 300 becomes 255. A timeout of 1 s becomes 5000 ms and
 * brightness 0 becomes 1. Brightness mode is set to 0 before each brightness. SuLog.mark is taken
 * before each dispatch, so await only returns a command logged after it.
 */
package system;

import static org.junit.Assert.assertEquals;

import app.chat.ChatConfig;
import app.chat.PowerSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.root.SuLog;

/** The power worker's root command keeps the screen timeout within 5 s..10 min and the brightness within 1..255. */
@RunWith(RobolectricTestRunner.class)
public class PowerStateDispatcherTest {

    @Test
    public void rootCommandClampsTimeoutAndBrightness() throws Exception {
        SuLog su = SuLog.mark();
        PowerStateDispatcher.dispatchPowerState(new ChatConfig().withPower(new PowerSettings(3, 3600, 300, false, false)));
        assertEquals("settings put system screen_off_timeout 600000; settings put system screen_brightness_mode 0; settings put system screen_brightness 255",
                su.await("screen_off_timeout"));

        su = SuLog.mark();
        PowerStateDispatcher.dispatchPowerState(new ChatConfig().withPower(new PowerSettings(3, 1, 0, false, false)));
        assertEquals("settings put system screen_off_timeout 5000; settings put system screen_brightness_mode 0; settings put system screen_brightness 1",
                su.await("screen_off_timeout"));
    }
}
