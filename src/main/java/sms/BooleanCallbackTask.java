package sms;

import app.drawer.DrawerListener;

/**
 * When run, this passes one stored boolean to the DrawerListener, boxed for onResult.
 */
public final class BooleanCallbackTask implements Runnable {
    public final DrawerListener target;
    public final boolean value;

    public BooleanCallbackTask(DrawerListener target, boolean value) {
        this.target = target;
        this.value = value;
    }

    @Override
    public final void run() {
        Boolean boxed = this.value;
        target.onResult(boxed);
    }
}
