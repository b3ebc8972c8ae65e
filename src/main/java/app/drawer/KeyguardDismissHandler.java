/*
 * Keyguard callback that runs the stored AsleepCheckTask only after a successful dismissal; the
 * failure and cancel callbacks keep the base class's empty behaviour.
 */
package app.drawer;

import android.app.KeyguardManager;

public final class KeyguardDismissHandler extends KeyguardManager.KeyguardDismissCallback {
    public final AsleepCheckTask task;

    public KeyguardDismissHandler(AsleepCheckTask task) {
        this.task = task;
    }

    @Override
    public final void onDismissSucceeded() {
        this.task.invoke();
    }
}
