package app.receivers;

import app.actions.ScreenReceiver;
import app.sync.NetworkCallback;

import dev.dalsavik.App;

/**
 * The app-wide receivers App registers once at start: the screen on/off/user-present receiver and
 * the default-network callback. {@code registered} guards against registering twice.
 */
public final class ReceiverRegistrar {
    public final App app;
    public boolean registered;
    public final ScreenReceiver screenReceiver;
    public final NetworkCallback networkCallback;

    public ReceiverRegistrar(App app) {
        this.app = app;
        this.screenReceiver = new ScreenReceiver(app);
        this.networkCallback = new NetworkCallback(app);
    }
}
