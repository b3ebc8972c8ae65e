package dev.dalsavik;

import app.store.AppStore;

import kotlin.jvm.internal.Intrinsics;

import android.app.Application;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.SystemClock;

import app.battery.BatteryMonitor;

import app.actions.AppAction;
import app.actions.ScreenReceiver;
import app.actions.TurnTracker;

import i0.k_2;

import app.chat.AppLog;
import app.chat.ConversationStore;

import java.io.File;

import app.relay.HerdrConnection;

import hermes.DeviceState;
import hermes.DialogLayout;
import hermes.HermesBridge;
import hermes.HermesService;

import sms.MessagesRepository;

import system.RadioController;
import system.WakeLockController;

import app.updates.CoverTimeout;
import app.updates.UpdateManager;

import app.sync.NetworkCallback;
import app.sync.WorkspaceSync;

import app.receivers.ReceiverRegistrar;

import x.b_2;
import x.d_2;
import x.f_2;

import I.l_2;

/**
 * Application object holding the app-wide services. Fields read through a throwing getter are only
 * assigned in onCreate, so reading them earlier fails; the d_2 fields are built with the instance
 * and are read through a().
 */
public final class App extends Application {
    public AppStore store;
    public final d_2 radioHistoryHolder = new d_2(new AppAction(this, 5));
    public RadioController radio;
    public WakeLockController screen;
    public BatteryMonitor battery;
    public ConversationStore history;
    public TurnTracker turns;
    public UpdateManager updates;
    public final d_2 noticeHolder = new d_2(new AppAction(this, 2));
    public final d_2 settingsHolder = new d_2(new AppAction(this, 6));
    public final d_2 workQueueHolder = new d_2(new AppAction(this, 4));
    public final d_2 timerHolder = new d_2(new AppAction(this, 3));
    public final d_2 outcomeHolder = new d_2(new AppAction(this, 7));
    public final d_2 deviceStateHolder = new d_2(new AppAction(this, 1));
    public final d_2 sessionHolder = new d_2(new AppAction(this, 0));

    public final HerdrConnection getNotices() {
        return (HerdrConnection) this.radioHistoryHolder.a();
    }

    /**
     * Throws instead of returning null when called before onCreate has assigned the field. The
     * store, history, radio, screen, turns and updates getters follow the same rule.
     */
    public final BatteryMonitor getBattery() {
        BatteryMonitor batteryMonitor = this.battery;
        if (batteryMonitor != null) {
            return batteryMonitor;
        }
        Intrinsics.throwUninitializedPropertyAccessException("battery");
        throw null;
    }

    public final DeviceState getDeviceState() {
        return (DeviceState) this.deviceStateHolder.a();
    }

    public final ConversationStore getHistory() {
        ConversationStore conversationStore = this.history;
        if (conversationStore != null) {
            return conversationStore;
        }
        Intrinsics.throwUninitializedPropertyAccessException("history");
        throw null;
    }

    public final DialogLayout getSettings() {
        return (DialogLayout) this.settingsHolder.a();
    }

    public final RadioController getRadio() {
        RadioController radioController = this.radio;
        if (radioController != null) {
            return radioController;
        }
        Intrinsics.throwUninitializedPropertyAccessException("radio");
        throw null;
    }

    public final HermesService getTimers() {
        return (HermesService) this.timerHolder.a();
    }

    /**
     * The repository is read only when the holder's b field differs from f_2.a; otherwise false is
     * returned without calling a(). True while k is set or until the elapsedRealtime deadline l
     * passes. For example, l = now + 5000 reads true for about 5 s. l must use the boot-relative
     * clock, not wall time.
     */
    public final boolean isSessionActive() {
        d_2 lazyValue = this.sessionHolder;
        if (lazyValue.b != f_2.a) {
            MessagesRepository messagesRepository = (MessagesRepository) lazyValue.a();
            if (messagesRepository.k || SystemClock.elapsedRealtime() < messagesRepository.l) {
                return true;
            }
        }
        return false;
    }

    public final AppStore getStore() {
        AppStore appStore = this.store;
        if (appStore != null) {
            return appStore;
        }
        Intrinsics.throwUninitializedPropertyAccessException("store");
        throw null;
    }

    public final TurnTracker getTurns() {
        TurnTracker turnTracker = this.turns;
        if (turnTracker != null) {
            return turnTracker;
        }
        Intrinsics.throwUninitializedPropertyAccessException("turns");
        throw null;
    }

    public final UpdateManager getUpdates() {
        UpdateManager updateManager = this.updates;
        if (updateManager != null) {
            return updateManager;
        }
        Intrinsics.throwUninitializedPropertyAccessException("updates");
        throw null;
    }

    public final WorkspaceSync getWorkQueue() {
        return (WorkspaceSync) this.workQueueHolder.a();
    }

    public final WakeLockController getScreen() {
        WakeLockController wakeLockController = this.screen;
        if (wakeLockController != null) {
            return wakeLockController;
        }
        Intrinsics.throwUninitializedPropertyAccessException("screen");
        throw null;
    }

    public final HermesBridge getOutcomes() {
        return (HermesBridge) this.outcomeHolder.a();
    }

    public final MessagesRepository getSession() {
        return (MessagesRepository) this.sessionHolder.a();
    }

    @Override // android.app.Application
    public final void onCreate() {
        super.onCreate();
        File file = getFilesDir();
        Intrinsics.checkNotNullExpressionValue(file, "getFilesDir(...)");
        // Set before the first AppLog.log call below.
        AppLog.dir = file;
        Object versionName;
        // A failed version lookup must not stop startup. The caught value then makes the log line
        // show "null" in place of a version.
        try {
            versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (Throwable e) {
            versionName = k_2.j(e);
        }
        AppLog.log("app started, robotOS " + String.valueOf(versionName instanceof b_2 ? null : versionName));
        // Order matters: radio takes getStore(), and getUpdates() below needs updates assigned, or
        // the getter throws.
        this.store = new AppStore(this);
        File filesDir = getFilesDir();
        Intrinsics.checkNotNullExpressionValue(filesDir, "getFilesDir(...)");
        this.history = new ConversationStore(filesDir);
        this.radio = new RadioController(this, getStore());
        this.screen = new WakeLockController(this);
        File filesDir2 = getFilesDir();
        Intrinsics.checkNotNullExpressionValue(filesDir2, "getFilesDir(...)");
        this.battery = new BatteryMonitor(filesDir2, 5);
        this.turns = new TurnTracker(this);
        this.updates = new UpdateManager(this);
        UpdateManager updates = getUpdates();
        SharedPreferences sharedPreferences = updates.prefs;
        // A stored session of -1 means none is recorded. A missing installVersion reads as 0.
        updates.sessionId = sharedPreferences.getInt("session", -1);
        long j = sharedPreferences.getLong("installVersion", 0L);
        if (updates.sessionId >= 0) {
            CoverTimeout coverTimeout = updates.timeout;
            // Only switches the timeout on; it never switches it off here.
            if (!coverTimeout.active) {
                coverTimeout.active = true;
            }
            // Reports an interruption when no install version was recorded or the installed
            // version code is below it. For example, recorded 42 and installed 41 is interrupted,
            // while 42 or 43 counts as updated.
            updates.announce((j <= 0 || updates.getPackageInfo().getLongVersionCode() < j) ? "The previous update was interrupted. Check again when ready." : "robotOS is updated.");
        }
        File cacheDir = updates.app.getCacheDir();
        l_2.X(new File(cacheDir, "updates"));
        ReceiverRegistrar registrar = new ReceiverRegistrar(this);
        if (!registrar.registered) {
            // Flag is set before registering.
            registrar.registered = true;
            IntentFilter filter = new IntentFilter();
            filter.addAction("android.intent.action.SCREEN_OFF");
            filter.addAction("android.intent.action.SCREEN_ON");
            filter.addAction("android.intent.action.USER_PRESENT");
            registerReceiver((ScreenReceiver) registrar.screenReceiver, filter, 4);
            getSystemService(ConnectivityManager.class).registerDefaultNetworkCallback((NetworkCallback) registrar.networkCallback);
            // Receipt recovery runs only once pairing exists, with resetRecovery(true) before the
            // recovery pass.
            if (getWorkQueue().pairing.isPaired()) {
                getWorkQueue().resetRecovery(true);
                getWorkQueue().recoverInterruptedReceipts();
            }
        }
    }
}
