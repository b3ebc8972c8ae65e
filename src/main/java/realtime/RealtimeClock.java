/*
 * Function0 that returns SystemClock.elapsedRealtime as a boxed Long, milliseconds since boot
 * including deep sleep; the shared INSTANCE can be passed wherever a clock function is expected.
 */
package realtime;

import android.os.SystemClock;

public final class RealtimeClock extends kotlin.jvm.internal.FunctionReferenceImpl implements kotlin.jvm.functions.Function0 {
    /**
     * Arity 0 and the signature describe a reference to the no-argument method returning long.
     */
    public static final RealtimeClock INSTANCE = new RealtimeClock(0, SystemClock.class, "elapsedRealtime", "elapsedRealtime()J", 0);

    public RealtimeClock(int arity, Class owner, String name, String signature, int flags) {
        super(arity, owner, name, signature, flags);
    }

    @Override
    public final Object invoke() {
        return Long.valueOf(SystemClock.elapsedRealtime());
    }
}
