package realtime;

import android.os.SystemClock;

public final class RealtimeClock extends M.i_2 implements L.a_2 {
    /**
     * Single shared instance; elapsedRealtime counts milliseconds since boot, including sleep, and
     * ignores wall-clock changes.
     */
    public static final RealtimeClock INSTANCE = new RealtimeClock(0, SystemClock.class, "elapsedRealtime", "elapsedRealtime()J", 0);

    public RealtimeClock(int arity, Class owner, String name, String signature, int flags) {
        super(arity, owner, name, signature, flags);
    }

    @Override
    public final Object b() {
        return Long.valueOf(SystemClock.elapsedRealtime());
    }
}
