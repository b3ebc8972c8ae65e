/*
 * Writes validated metric events as single log lines through AppLog; a shared singleton serializes
 * the writes.
 */
package app.actions;

import android.os.SystemClock;

import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Pattern;

import app.chat.AppLog;
import kotlin.Pair;

public final class Metrics {
    public static final Metrics INSTANCE = new Metrics();
    public static final AtomicLong turnCounter;

    static {
        turnCounter = new AtomicLong();
    }

    /**
     * synchronized keeps concurrent events from interleaving in the log. Example:
     * logEvent("tts_start", 3, Pair("chars", 42)) writes “metric event=tts_start t_ms=<elapsed>
     * turn=3 chars=42”.
     */
    public final synchronized void logEvent(String event, long turn, Pair... pairs) {
        try {
            // The event name must be one or more lowercase letters or underscores; digits,
            // capitals or an empty name throw IllegalArgumentException before anything is logged.
            if (Pattern.compile("[a-z_]+").matcher(event).matches()) {
                // Every field name must use the same lowercase form as the event name.
                for (Pair field : pairs) {
                    if (!Pattern.compile("[a-z_]+").matcher((CharSequence) field.getFirst()).matches()) {
                        throw new IllegalArgumentException("Failed requirement.");
                    }
                }
                // elapsedRealtime counts milliseconds since boot, so t_ms orders events but is not
                // wall-clock time.
                long elapsedRealtime = SystemClock.elapsedRealtime();
                StringBuilder sb = new StringBuilder();
                // The leading space separates the fields from turn; with no pairs it leaves a
                // trailing space after the turn number.
                sb.append(" ");
                int count = 0;
                for (Pair field : pairs) {
                    count++;
                    if (count > 1) {
                        sb.append(" ");
                    }
                    sb.append(field.getFirst()).append('=').append(field.getSecond());
                }
                sb.append("");
                AppLog.write("metric event=" + event + " t_ms=" + elapsedRealtime + " turn=" + turn + sb.toString());
                return;
            }
            throw new IllegalArgumentException("Failed requirement.");
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    // Rethrows any throwable unchanged, without wrapping it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
