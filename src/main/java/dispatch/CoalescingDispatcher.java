package dispatch;

import java.util.concurrent.Executor;

/**
 * Hands only the newest value to a worker: callers replace {@link #pending} under {@link #lock}
 * and submit one task only when none is {@link #scheduled}; the task takes the pending value
 * with {@link #takePending()} and runs {@link #action} on it.
 */
public final class CoalescingDispatcher {
    public final Object lock = new Object();
    public Object pending;
    public boolean scheduled;
    public final Executor executor;
    public final kotlin.jvm.functions.Function1 action;

    public CoalescingDispatcher(Executor executor, kotlin.jvm.functions.Function1 action) {
        this.executor = executor;
        this.action = action;
    }

    /** Takes the pending value and clears the scheduled flag, so the next change schedules again. */
    public Object takePending() {
        synchronized (lock) {
            Object value = pending;
            pending = null;
            scheduled = false;
            return value;
        }
    }

    /** The worker's task: applies the newest pending value, if any. */
    public void drain() {
        Object value = takePending();
        if (value != null) {
            action.invoke(value);
        }
    }
}
