package app.actions;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import dev.dalsavik.App;
import dev.dalsavik.herdr.ui.AsleepActivity;

/**
 * Receives SCREEN_ON, SCREEN_OFF and USER_PRESENT. The screen state is handed to the wake lock
 * controller's listener, a wake to the workspace's recovery (WorkspaceSync.onScreenOn),
 * screen-off opens the herd's asleep screen while a bridge is paired, and the radio update runs
 * off the main thread as DispatchAction's screen kind, which finishes the pending broadcast.
 */
public final class ScreenReceiver extends BroadcastReceiver {
    /** DispatchAction's default kind: the screen-broadcast radio update. */
    public static final int SCREEN_KIND = 27;

    public final App app;

    public ScreenReceiver(App app) {
        this.app = app;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        String action = intent != null ? intent.getAction() : null;
        if (action == null) return;
        App app = this.app;
        app.getScreen().listener.invoke(Boolean.valueOf(!Intent.ACTION_SCREEN_OFF.equals(action)));
        if (Intent.ACTION_SCREEN_ON.equals(action)) app.getWorkQueue().onScreenOn();
        // Falling asleep with a paired bridge, the herd's asleep screen waits over the lock screen
        // for the wake (a second screen-off hands it a fresh snapshot through onNewIntent).
        if (Intent.ACTION_SCREEN_OFF.equals(action) && app.getHerdrConnection().isPaired()) {
            app.startActivity(new Intent(app, AsleepActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP));
        }
        PendingResult pending = goAsync();
        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                new DispatchAction(SCREEN_KIND, app, pending).invoke();
            }
        }, "screen-state");
        worker.start();
    }
}
