/*
 * Builds the app's services and runs app-wide actions as lazy Function0 callbacks, with the action
 * chosen by kind. Kinds 0 to 7 construct a new service object around the App on each call. Kinds
 * 8, 9, 11, 12 and 13 read the App's current store, speech, SMS or connection values. Kind 10
 * applies UiUpdater to the App. Any other kind reacts to the work queue's restricted and revoked
 * states by stopping live work, then refreshes the cover of every open screen.
 */
package app.actions;

import android.app.NotificationManager;

import audio.ClipRecorder;
import app.relay.HerdrConnection;
import app.sync.WorkspaceSync;
import app.ui.BaseActivity;
import app.ui.UiUpdater;
import app.updates.UpdateManager;

import dev.dalsavik.App;
import dev.dalsavik.PttService;
import dev.dalsavik.workspace.WorkspaceActivity;

import hermes.HermesClient;
import hermes.HermesHistory;
import hermes.HermesService;
import hermes.HermesSettings;
import hermes.TaskQueue;

import sms.MessagesRepository;

import java.io.File;
import java.lang.ref.Reference;
import java.util.List;
import java.util.Set;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

public final class AppAction implements Function0 {
    // Selects which action this instance performs.
    public final int kind;
    public final App app;

    /**
     * Kind is not range-checked: any value outside 0 to 13 runs the default restriction handling
     * in invoke.
     */
    public AppAction(App app, int kind) {
        this.kind = kind;
        this.app = app;
    }

    /**
     * Fixes kind at 10, which applies UiUpdater to the app; the service argument is not kept.
     */
    public AppAction(PttService service, App app) {
        this.kind = 10;
        this.app = app;
    }

    /**
     * Kinds 0 to 7 build a new object on each call, so repeated invokes never share an instance;
     * the reading kinds fetch the store's value at call time.
     */
    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                return new MessagesRepository(this.app);
            case 1:
                return new HermesClient(this.app);
            case 2:
                return new TaskQueue(this.app);
            case 3:
                App app = this.app;
                File filesDir = app.getFilesDir();
                Intrinsics.checkNotNullExpressionValue(filesDir, "getFilesDir(...)");
                // The nested kind 8 action gives HermesService a way to fetch the store's current
                // value at the moment it invokes it, not a value captured here.
                return new HermesService(filesDir, new AppAction(app, 8));
            case 4:
                return new WorkspaceSync(this.app);
            case 5:
                return new HerdrConnection(this.app);
            case 6:
                return new HermesHistory(this.app);
            case 7:
                return new HermesSettings(this.app);
            case 8:
                return this.app.getStore().current();
            case 9:
                return this.app.getStore().current().speech;
            case 10:
                App app2 = this.app;
                try {
                    UiUpdater.apply(app2);
                } catch (Throwable th) {
                    // Any throwable from UiUpdater.apply is wrapped and the wrapper dropped, so
                    // the failure goes no further and kind 10 still returns Unit.
                    ResultKt.createFailure(th);
                }
                return Unit.INSTANCE;
            case 11:
                return this.app.getStore().current();
            case 12:
                return this.app.getSms();
            case 13:
                return this.app.getStore().current().getConnection();
            default:
                App app3 = this.app;
                // Restricted mode tears down live work: the push-to-talk service if one is
                // running, device state, turns and any update.
                if (app3.getWorkQueue().isRestricted()) {
                    PttService pttService = PttService.instance;
                    if (pttService != null) {
                        pttService.stop();
                    }
                    app3.getDeviceState().clear();
                    app3.getTurns().cancel();
                    app3.getTurns().reset();
                    UpdateManager updates = app3.getUpdates();
                    // An active update is cancelled and an inactive one is paused; in both cases
                    // the pending value is cleared afterwards.
                    if (updates.state.active) {
                        updates.cancel("Device access restricted; update cancelled.");
                    } else {
                        updates.pause("Device access restricted; update paused.");
                    }
                    updates.pending = null;
                    Reference reference = WorkspaceActivity.activityRef;
                    // The activity is held by reference and may already be gone, in which case the
                    // workspace cleanup below is skipped.
                    WorkspaceActivity workspaceActivity = reference != null ? (WorkspaceActivity) reference.get() : null;
                    if (workspaceActivity != null) {
                        workspaceActivity.saveDraftIfChanged();
                        ClipRecorder clipRecorder2 = workspaceActivity.recorder;
                        if (clipRecorder2 != null) {
                            clipRecorder2.cancel();
                        }
                        // The recorder is cancelled before the field is nulled, so no recording
                        // keeps running without a holder.
                        workspaceActivity.recorder = null;
                        workspaceActivity.pendingRecording = null;
                        workspaceActivity.releasePlayer();
                        // Clearing FLAG_KEEP_SCREEN_ON lets the screen turn off again.
                        workspaceActivity.getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    }
                }
                // Revocation is checked apart from restriction, so both blocks can run in the same
                // call.
                if (app3.getWorkQueue().isRevoked()) {
                    app3.getSystemService(NotificationManager.class).cancel(204);
                    Reference reference2 = WorkspaceActivity.activityRef;
                    WorkspaceActivity workspaceActivity2 = reference2 != null ? (WorkspaceActivity) reference2.get() : null;
                    if (workspaceActivity2 != null) {
                        workspaceActivity2.showRestricted();
                    }
                }
                Set activities = BaseActivity.activities;
                Intrinsics.checkNotNullExpressionValue(activities, "access$getActivities$cp(...)");
                // Looping over a copy of the set keeps the loop valid if refreshCover adds or
                // removes activities; destroyed screens are skipped.
                for (BaseActivity baseActivity : (List<BaseActivity>) CollectionsKt.toList(activities)) {
                    if (!baseActivity.isDestroyed()) {
                        baseActivity.refreshCover();
                    }
                }
                return Unit.INSTANCE;
        }
    }
}
