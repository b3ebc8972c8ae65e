package o0;

import kotlin.jvm.internal.Intrinsics;

import okio.Timeout;

import java.util.concurrent.TimeUnit;

// A timeout that never expires: every setting is ignored.
public final class z_2 extends Timeout {
    @Override
    public final Timeout deadlineNanoTime(long deadlineNanos) {
        // No deadline is stored. The same instance comes back so calls can still be chained.
        return this;
    }

    @Override
    public final void throwIfReached() {
    }

    @Override
    public final Timeout timeout(long timeout, TimeUnit unit) {
        // The unit is null-checked even though the value is ignored.
        Intrinsics.checkNotNullParameter(unit, "unit");
        return this;
    }
}
