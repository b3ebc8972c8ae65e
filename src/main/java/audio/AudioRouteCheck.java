package audio;

import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Bookkeeping of the app's audio output: which players are sounding now (so Home can offer "Stop
 * speech"), and whether the output route suits live talk (a headset, so speech does not reach the
 * microphone). One class for the names app.speech / app.audio / audio.
 */
public final class AudioRouteCheck {
    private static final Set<Object> PLAYERS = Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<Object, Boolean>()));
    private static volatile Context context;
    /** The choice made in quick controls: true or false forces live talk on or off, null follows the route. */
    private static volatile Boolean override;

    private AudioRouteCheck() {
    }

    /** Remembers the app context for route queries. */
    public static void init(Context appContext) {
        context = appContext.getApplicationContext();
    }

    /** Marks a player (MediaPlayer, AudioTrack or speech player) as sounding. */
    public static void acquire(Object player) {
        PLAYERS.add(player);
    }

    /** The player stopped sounding. */
    public static void release(Object player) {
        PLAYERS.remove(player);
    }

    /** True while any registered player sounds. */
    public static boolean isActive() {
        return !PLAYERS.isEmpty();
    }

    /** Sets the quick-controls choice for live talk; null goes back to following the output route. */
    public static void setOverride(Boolean value) {
        override = value;
    }

    /** The quick-controls choice for live talk, null when none was made. */
    public static Boolean getOverride() {
        return override;
    }

    /**
     * True when a wired or Bluetooth headset is the output, so live talk can listen while speaking,
     * or when the quick-controls choice says so.
     */
    public static boolean isAvailable() {
        Boolean forced = override;
        if (forced != null) {
            return forced;
        }
        Context ctx = context;
        if (ctx == null) {
            return false;
        }
        AudioManager manager = ctx.getSystemService(AudioManager.class);
        if (manager == null) {
            return false;
        }
        for (AudioDeviceInfo device : manager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
            switch (device.getType()) {
                case AudioDeviceInfo.TYPE_WIRED_HEADSET:
                case AudioDeviceInfo.TYPE_WIRED_HEADPHONES:
                case AudioDeviceInfo.TYPE_BLUETOOTH_A2DP:
                case AudioDeviceInfo.TYPE_BLUETOOTH_SCO:
                case AudioDeviceInfo.TYPE_USB_HEADSET:
                case AudioDeviceInfo.TYPE_BLE_HEADSET:
                    return true;
                default:
                    break;
            }
        }
        return false;
    }
}
