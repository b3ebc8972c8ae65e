package sms;

/**
 * Each kind reports one outcome, passing result.a as the flag. Kinds 0 and 1 are fixed rejection
 * messages.
 */
public final class SendResultReporter implements Runnable {
    public final L.p_2 reporter;
    public final M.o_2 result;
    public final int kind;

    public SendResultReporter(L.p_2 reporter, M.o_2 result, int kind) {
        this.kind = kind; this.reporter = reporter; this.result = result;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                Boolean state = result.a;
                reporter.e(state, "Android did not allow this text. Check SMS access; it was not retried.");
                return;
            }
            case 1: {
                Boolean state = result.a;
                reporter.e(state, "Android rejected this text. It was not retried.");
                return;
            }
            default: {
                M.o_2 flag = result;
                Boolean state = flag.a;
                String message = "The text could not be saved, so it was not sent.";
                // In the default kind, true selects the uncertain-status message and false the
                // not-saved one. The same flag goes to the reporter.
                if (flag.a) message = "Send status is uncertain. Check with the recipient before trying again.";
                reporter.e(state, message);
                return;
            }
        }
    }
}
