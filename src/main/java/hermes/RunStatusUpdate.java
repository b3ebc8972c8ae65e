package hermes;

import kotlin.jvm.functions.Function1;

/**
 * Run update after a failed submission: a definite rejection marks the run failed with the
 * error's message; any other failure leaves its fate unknown ("submission_unknown").
 */
public final class RunStatusUpdate implements Function1<HermesRun, HermesRun> {
    public final boolean rejected;
    public final Throwable error;

    public RunStatusUpdate(boolean rejected, Throwable error) {
        this.rejected = rejected;
        this.error = error;
    }

    @Override
    public HermesRun invoke(HermesRun run) {
        String message = error.getMessage() != null ? error.getMessage() : error.getClass().getSimpleName();
        if (rejected) {
            return HermesRun.copyWith(run, null, "failed", 0L, null, message, "", null, false, false, null, null, 1048575 & ~1024 & ~8192 & ~16384);
        }
        return HermesRun.copyWith(run, null, "submission_unknown", 0L, null, message, "Check this submission before retrying", null, false, false, null, null, 1048575 & ~1024 & ~8192 & ~16384);
    }
}
