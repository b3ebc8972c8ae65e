package hermes;

import kotlin.jvm.functions.Function1;

/**
 * Run update after the server accepted a submission (kind 0): the run gets the server's run id
 * and status. Kind 1 marks the run's result as saved to the chat history.
 */
public final class QueuedStatusUpdate implements Function1<HermesRun, HermesRun> {
    public final Object value;
    public final int kind;

    public QueuedStatusUpdate(Object value, int kind) {
        this.value = value;
        this.kind = kind;
    }

    @Override
    public HermesRun invoke(HermesRun run) {
        if (kind == 1) {
            return HermesRun.copyWith(run, null, null, 0L, null, null, null, null, false, true, null, null, 1048575 & ~131072);
        }
        SubmitResult result = (SubmitResult) value;
        String status = run.isTerminal() ? run.status : result.status;
        return HermesRun.copyWith(run, result.submissionId, status, 0L, null, null, null, null, false, false, null, null, 1048575 & ~512 & ~1024);
    }
}
