package system;

import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.BatteryManager;

import app.chat.AppLog;
import app.chat.ChatConfig;
import app.chat.PowerSettings;
import app.store.AppStore;

import dev.dalsavik.App;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import shell.RootShell;

/**
 * Keeps Wi-Fi and mobile data on while they are needed and lets them sleep in pocket mode. With
 * the screen off, on battery, not set to stay reachable and no turn running, the radios are
 * switched off after the configured delay (0 = never); screen on, external power or a turn
 * ({@link #pause}) brings them back. All root commands run on {@link #executor}.
 */
public final class RadioController {
    public final App app;
    public final AppStore store;
    public final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
    private ScheduledFuture<?> sleepTask;
    private volatile boolean asleep;
    private volatile boolean paused;
    private volatile boolean interactive = true;
    private volatile boolean turnActive;
    /** Parts of the app that need the radios on battery (for example a herdr stream). */
    private final java.util.Set<String> holders = java.util.concurrent.ConcurrentHashMap.newKeySet();

    public RadioController(App app, AppStore store) {
        this.app = app;
        this.store = store;
    }

    /** True when the default network has validated internet access. */
    public boolean isOnline() {
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities caps = connectivity.getNetworkCapabilities(connectivity.getActiveNetwork());
        return caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
    }

    /** True when any network is connected (validated or not). */
    public boolean isConnected() {
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        return connectivity.getActiveNetwork() != null;
    }

    private boolean charging() {
        Intent battery = app.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        return battery != null && battery.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0;
    }

    /** Called on screen and turn changes; decides whether the radios may sleep. */
    public void onStateChanged(boolean screenInteractive, boolean turnRunning) {
        interactive = screenInteractive;
        turnActive = turnRunning;
        executor.execute(this::evaluate);
    }

    /** Keeps the radios awake while a turn records and talks. */
    public void pause() {
        paused = true;
        executor.execute(this::evaluate);
    }

    /** Ends {@link #pause}. */
    public void resume() {
        paused = false;
        executor.execute(this::evaluate);
    }

    /** Keeps the radios on while {@code tag} is active, as a turn does with {@link #pause}. */
    public void setActive(String tag, boolean active) {
        if (active) {
            holders.add(tag);
        } else {
            holders.remove(tag);
        }
        executor.execute(this::evaluate);
    }

    /** Applies the stored settings now (for example after the cellular switch changed). */
    public void refresh() {
        evaluate();
    }

    private synchronized void evaluate() {
        ChatConfig config = store.current();
        PowerSettings power = config.power;
        boolean mayRest = !interactive && !paused && !turnActive && holders.isEmpty() && !power.stayReachable
                && power.wifiIdleMinutes > 0 && !charging();
        if (!mayRest) {
            if (sleepTask != null) {
                sleepTask.cancel(false);
                sleepTask = null;
            }
            wake(power);
            return;
        }
        if (sleepTask == null && !asleep) {
            sleepTask = executor.schedule(this::sleep, power.wifiIdleMinutes, TimeUnit.MINUTES);
        }
    }

    private void wake(PowerSettings power) {
        String data = power.cellular ? "svc data enable" : "svc data disable";
        if (asleep) {
            AppLog.log("radios waking");
            RootShell.runRootExitCode("svc wifi enable; " + data, 8000L);
            asleep = false;
        } else {
            RootShell.runRootExitCode(data, 8000L);
        }
    }

    private synchronized void sleep() {
        sleepTask = null;
        if (interactive || paused || turnActive || !holders.isEmpty()) {
            return;
        }
        AppLog.log("radios sleeping");
        RootShell.runRootExitCode("svc wifi disable; svc data disable", 8000L);
        asleep = true;
    }
}
