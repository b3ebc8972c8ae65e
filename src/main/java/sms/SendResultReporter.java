/*
 * Posts a fixed failure line to a two-argument reporter together with the current value of a
 * shared BooleanRef. The flag is read when run() executes, not when the task is created.
 */
package sms;

public final class SendResultReporter implements Runnable {
    public final kotlin.jvm.functions.Function2 reporter;
    public final kotlin.jvm.internal.Ref.BooleanRef result;
    public final int kind;

    public SendResultReporter(kotlin.jvm.functions.Function2 reporter, kotlin.jvm.internal.Ref.BooleanRef result, int kind) {
        this.kind = kind; this.reporter = reporter; this.result = result;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                Boolean state = result.element;
                reporter.invoke(state, "Android did not allow this text. Check SMS access; it was not retried.");
                return;
            }
            case 1: {
                Boolean state = result.element;
                reporter.invoke(state, "Android rejected this text. It was not retried.");
                return;
            }
            default: {
                kotlin.jvm.internal.Ref.BooleanRef flag = result;
                Boolean state = flag.element;
                String message = "The text could not be saved, so it was not sent.";
                // Every kind other than 0 and 1 chooses its line from the flag. False gives the
                // could-not-be-saved text and true gives the uncertain-status text.
                if (flag.element) message = "Send status is uncertain. Check with the recipient before trying again.";
                reporter.invoke(state, message);
                return;
            }
        }
    }
}
