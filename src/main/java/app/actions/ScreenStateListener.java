package app.actions;

import android.os.SystemClock;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import system.WakeLockController;

/**
 * Screen-state listener (kind 10) of a WakeLockController: called with whether the screen is
 * interactive, it records the state and when it changed.
 */
public final class ScreenStateListener implements Function1 {
    public final int kind;
    public final WakeLockController controller;

    public ScreenStateListener(int kind, WakeLockController controller) {
        this.kind = kind;
        this.controller = controller;
    }

    @Override
    public final Object invoke(Object interactive) {
        boolean on = Boolean.TRUE.equals(interactive);
        WakeLockController controller = this.controller;
        if (controller.interactive != on) {
            controller.interactive = on;
            controller.lastChangeTime = SystemClock.elapsedRealtime();
        }
        if (on) controller.screenOnHint = false;
        return Unit.INSTANCE;
    }
}
