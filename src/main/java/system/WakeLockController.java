package system;

import kotlin.jvm.functions.Function1;

import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.os.PowerManager;

import dev.dalsavik.App;
import dev.dalsavik.sys.AdminReceiver;

import app.actions.ScreenStateListener;

import sms.ActionStep;

/**
 * Holds the power, device-admin and keyguard services used to wake the device,
 * and the wake lock kept during a turn.
 */
public final class WakeLockController {
    public volatile long lastChangeTime;
    public final ComponentName adminComponent;
    public final KeyguardManager keyguardManager;
    public final PowerManager powerManager;
    public final DevicePolicyManager policyManager;
    public final Function1 sleepScreen;
    public PowerManager.WakeLock wakeLock;
    public final ScreenStateListener listener;
    public volatile boolean screenOnHint;
    public volatile boolean interactive;

    public WakeLockController(App app) {
        this.sleepScreen = new ActionStep(5);

        PowerManager pm = app.getSystemService(PowerManager.class);
        this.powerManager = pm;

        this.policyManager = app.getSystemService(DevicePolicyManager.class);

        this.keyguardManager = app.getSystemService(KeyguardManager.class);

        this.adminComponent = new ComponentName(app, AdminReceiver.class);

        this.listener = new ScreenStateListener(10, this);

        // Seeded from the screen state at construction time.
        this.interactive = pm.isInteractive();
    }

    public final void acquireWakeLock() {
        // Partial wake lock, created once, not reference counted and
        // held for at most three minutes per acquire.
        PowerManager.WakeLock existing = this.wakeLock;
        if (existing == null) {
            // Created lazily on first acquire and reused after that.
            existing = this.powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "dalsavik:turn");
            existing.setReferenceCounted(false);
            this.wakeLock = existing;
        }
        // Because the lock isn't reference counted, repeated acquires don't stack and one release
        // frees it. Each call restarts the 180000 ms timeout, so a turn longer than three minutes
        // needs another acquire to stay awake.
        existing.acquire(180000L);
    }

    /** Lets go of the turn's wake lock, if held. */
    public final void releaseWakeLock() {
        PowerManager.WakeLock existing = this.wakeLock;
        if (existing != null && existing.isHeld()) {
            existing.release();
        }
    }
}
