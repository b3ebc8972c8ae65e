package app.actions;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import dev.dalsavik.App;

/**
 * Receives SCREEN_ON, SCREEN_OFF and USER_PRESENT. The screen state is handed to the wake lock
 * controller's listener, a wake to the workspace's recovery (WorkspaceSync.onScreenOn), and the
 * radio update runs off the main thread as DispatchAction's screen kind, which finishes the
 * pending broadcast.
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
