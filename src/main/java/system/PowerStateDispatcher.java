package system;

import app.actions.ExecutorTask;
import app.chat.ChatConfig;
import app.chat.NamedThreadFactory;
import app.chat.PowerSettings;
import dispatch.CoalescingDispatcher;

import kotlin.jvm.internal.Intrinsics;

import sms.ActionStep;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Hands the latest power settings to a single background worker. Triggers that
 * arrive before the worker runs only replace the pending value, so only the
 * newest settings get applied.
 */
public final class PowerStateDispatcher {
    public static final PowerStateDispatcher INSTANCE = new PowerStateDispatcher();

    /**
     * A single thread means settings are applied one at a time, in order, never concurrently.
     */
    public static final CoalescingDispatcher executor = new CoalescingDispatcher(
            Executors.newSingleThreadExecutor(new NamedThreadFactory(6)),
            new ActionStep(4));

    /** Queue the latest [cfg] power settings; schedules the worker unless one is already pending. */
    public static void dispatchPowerState(ChatConfig cfg) {
        Intrinsics.checkNotNullParameter(cfg, "cfg");
        CoalescingDispatcher dispatcher = executor;
        PowerSettings power = cfg.power;
        boolean schedule;
        // Writing pending and testing scheduled under one lock keeps at most one task queued;
        // later calls only overwrite pending.
        synchronized (dispatcher.lock) {
            dispatcher.pending = power;
            if (dispatcher.scheduled) {
                schedule = false;
            } else {
                schedule = true;
                dispatcher.scheduled = true;
            }
        }
        // Submitted outside the lock so the worker never waits on a caller holding it.
        if (schedule) {
            ((ExecutorService) dispatcher.executor).execute(new ExecutorTask(18, dispatcher));
        }
    }

    /** Restarts the device through root. */
    public final void reboot() {
        shell.RootShell.runAsync("svc power reboot", null, 4);
    }

    /** Powers the device off through root. */
    public final void powerOff() {
        shell.RootShell.runAsync("svc power shutdown", null, 4);
    }
}
