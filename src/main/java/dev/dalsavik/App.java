/*
 * Builds the app-wide services in onCreate and hands them out through getters. Plain fields are
 * assigned there in a fixed order, and each Lazy holder is built the first time its getter reads
 * it. onCreate sets the log directory, then the store, history, radio, screen, battery, turns and
 * updates. It then settles any pending update session, clears the cached update files and
 * registers the screen and network receivers. It may recover interrupted receipts for a paired
 * work queue, and starts the herd connection when an identity file exists. The throwing getters
 * must not be used before onCreate has assigned their field.
 */
package dev.dalsavik;

import app.store.AppStore;

import kotlin.jvm.internal.Intrinsics;

import android.app.Application;
import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.SystemClock;

import app.battery.BatteryMonitor;

import app.actions.AppAction;
import app.actions.ScreenReceiver;
import app.actions.TurnTracker;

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

import app.updates.InstallCover;
import app.updates.UpdateManager;

import app.sync.NetworkCallback;
import app.sync.WorkspaceSync;

import app.receivers.ReceiverRegistrar;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.io.FilesKt;

import system.PowerStateDispatcher;

/**
 * Application object holding the app-wide services. Fields read through a throwing getter are only
 * assigned in onCreate, so reading them earlier fails; the Lazy fields are built with the instance
 * and are read through getValue().
 */
public final class App extends Application {
    /** Kept for the lazy builders, which read it before building; it carries no state. */
    public static int initialState;

    /**
     * Assigned in onCreate before radio, whose constructor takes getStore().
     */
    public AppStore store;
    /**
     * Each holder wraps an AppAction built with this app and its own index. The builder runs on
     * the first getValue(), and later reads return the same object.
     */
    public final Lazy herdrConnectionHolder = LazyKt.lazy(new AppAction(this, 5));
    public RadioController radio;
    public WakeLockController screen;
    public BatteryMonitor battery;
    public ConversationStore history;
    public TurnTracker turns;
    /** The side button's state (held or not). */
    public final PushToTalk ptt = new PushToTalk();
    public UpdateManager updates;
    public final Lazy taskQueueHolder = LazyKt.lazy(new AppAction(this, 2));
    public final Lazy notesHolder = LazyKt.lazy(new AppAction(this, 6));
    public final Lazy workQueueHolder = LazyKt.lazy(new AppAction(this, 4));
    public final Lazy hermesHolder = LazyKt.lazy(new AppAction(this, 3));
    public final Lazy textRelayHolder = LazyKt.lazy(new AppAction(this, 7));
    public final Lazy deviceStateHolder = LazyKt.lazy(new AppAction(this, 1));
    public final Lazy smsHolder = LazyKt.lazy(new AppAction(this, 0));

    /**
     * Reading this the first time builds the connection, and startHerd relies on that side effect.
     */
    public final HerdrConnection getHerdrConnection() {
        return (HerdrConnection) this.herdrConnectionHolder.getValue();
    }

    /**
     * Returns the monitor set in onCreate. Before that it throws rather than returning null, and
     * the other plain-field getters below do the same.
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
        return (DeviceState) this.deviceStateHolder.getValue();
    }

    public final ConversationStore getHistory() {
        ConversationStore conversationStore = this.history;
        if (conversationStore != null) {
            return conversationStore;
        }
        Intrinsics.throwUninitializedPropertyAccessException("history");
        throw null;
    }

    public final DialogLayout getNotes() {
        return (DialogLayout) this.notesHolder.getValue();
    }

    public final RadioController getRadio() {
        RadioController radioController = this.radio;
        if (radioController != null) {
            return radioController;
        }
        Intrinsics.throwUninitializedPropertyAccessException("radio");
        throw null;
    }

    public final HermesService getHermes() {
        return (HermesService) this.hermesHolder.getValue();
    }

    /**
     * The repository is read only once the holder has built it; otherwise false is
     * returned without building it. True while k is set or until the elapsedRealtime deadline l
     * passes. For example, l = now + 5000 reads true for about 5 s. l must use the boot-relative
     * clock, not wall time.
     */
    public final boolean isSendingSms() {
        // Checking isInitialized first keeps this poll from building the repository just to learn
        // that it is idle.
        Lazy lazyValue = this.smsHolder;
        if (lazyValue.isInitialized()) {
            MessagesRepository messagesRepository = (MessagesRepository) lazyValue.getValue();
            // Busy while the sending flag is set or while the boot-relative clock is before
            // busyUntil. With busyUntil 1000 and elapsedRealtime 900 it returns true, and at 1000
            // it returns false.
            if (messagesRepository.sending || SystemClock.elapsedRealtime() < messagesRepository.busyUntil) {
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
        return (WorkspaceSync) this.workQueueHolder.getValue();
    }

    public final WakeLockController getScreen() {
        WakeLockController wakeLockController = this.screen;
        if (wakeLockController != null) {
            return wakeLockController;
        }
        Intrinsics.throwUninitializedPropertyAccessException("screen");
        throw null;
    }

    public final HermesBridge getTextRelay() {
        return (HermesBridge) this.textRelayHolder.getValue();
    }

    public final MessagesRepository getSms() {
        return (MessagesRepository) this.smsHolder.getValue();
    }

    /** Sleep, restart and power off through root. */
    public final PowerStateDispatcher getPower() {
        // Always returns the same singleton, and this class keeps no power state of its own.
        return PowerStateDispatcher.INSTANCE;
    }

    @Override // android.app.Application
    public final void onCreate() {
        super.onCreate();
        File file = getFilesDir();
        Intrinsics.checkNotNullExpressionValue(file, "getFilesDir(...)");
        // The log directory is set before the first log line, so that line is written under the
        // files directory.
        AppLog.dir = file;
        Object versionName;
        try {
            versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (Throwable e) {
            versionName = null;
        }
        AppLog.log("app started, robotOS " + String.valueOf(versionName));
        // The store must come before radio, which reads it through getStore(); swapping the two
        // lines would throw from the getter.
        this.store = new AppStore(this);
        File filesDir = getFilesDir();
        Intrinsics.checkNotNullExpressionValue(filesDir, "getFilesDir(...)");
        this.history = new ConversationStore(filesDir);
        this.radio = new RadioController(this, getStore());
        this.screen = new WakeLockController(this);
        File batteryDir = getFilesDir();
        Intrinsics.checkNotNullExpressionValue(batteryDir, "getFilesDir(...)");
        this.battery = new BatteryMonitor(batteryDir, 5);
        // The monitor is started as soon as it is built, with the app as its context.
        this.battery.start(this);
        this.turns = new TurnTracker(this);
        this.updates = new UpdateManager(this);
        UpdateManager updates = getUpdates();
        SharedPreferences sharedPreferences = updates.prefs;
        // A stored session of 0 or more means an install was under way when the app last ran,
        // while the default of -1 means none.
        updates.sessionId = sharedPreferences.getInt("session", -1);
        long installVersion = sharedPreferences.getLong("installVersion", 0L);
        if (updates.sessionId >= 0) {
            InstallCover coverTimeout = updates.cover;
            // The cover is switched on only if it is not already active.
            if (!coverTimeout.active) {
                coverTimeout.active = true;
            }
            // The update counts as interrupted if installVersion is 0 or the running version code
            // is still below it. For example, installVersion 42 while running 41 announces the
            // interruption, and running 42 announces the update.
            updates.announce((installVersion <= 0 || updates.getPackageInfo().getLongVersionCode() < installVersion) ? "The previous update was interrupted. Check again when ready." : "robotOS is updated.");
        }
        File cacheDir = updates.app.getCacheDir();
        // The updates cache folder is deleted on every start, whether or not a session was found.
        FilesKt.deleteRecursively(new File(cacheDir, "updates"));
        ReceiverRegistrar registrar = new ReceiverRegistrar(this);
        // The flag is set before registering, so a second pass over the same registrar registers
        // nothing twice.
        if (!registrar.registered) {
            registrar.registered = true;
            IntentFilter filter = new IntentFilter();
            filter.addAction("android.intent.action.SCREEN_OFF");
            filter.addAction("android.intent.action.SCREEN_ON");
            filter.addAction("android.intent.action.USER_PRESENT");
            // Registered as not exported, so other apps cannot send to it; the screen off, screen
            // on and user-present broadcasts come from the system.
            registerReceiver((ScreenReceiver) registrar.screenReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            getSystemService(ConnectivityManager.class).registerDefaultNetworkCallback((NetworkCallback) registrar.networkCallback);
            // Recovery runs only when the work queue is paired. Reading getWorkQueue() here builds
            // that holder if nothing has yet.
            if (getWorkQueue().pairing.isPaired()) {
                // The recovery state is reset before the interrupted receipts are recovered.
                getWorkQueue().resetRecovery(true);
                getWorkQueue().recoverInterruptedReceipts();
            }
        }
        // The herd is started last, after the store and receivers exist.
        startHerd();
        // The device API listens while device access is on.
        hermes.DeviceApiServer.sync(this);
    }

    /**
     * With a bridge identity stored, the herd connection starts with the app: its init listens for
     * the charger, on which the herd is followed.
     */
    public final void startHerd() {
        // Only the file's existence is checked. The getter's return value is dropped, because
        // building the connection is the point.
        if (new File(getFilesDir(), "herdr-identity.enc").exists()) {
            getHerdrConnection();
        }
    }
}
