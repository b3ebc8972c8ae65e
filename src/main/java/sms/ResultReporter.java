package sms;

/**
 * Each kind posts a fixed status line. The Boolean passed is null for kind 0, false for kinds 1-2 and
 * true otherwise, and the reporter decides what that flag does.
 */
public final class ResultReporter implements Runnable {
    public final kotlin.jvm.functions.Function2 reporter;
    public final int kind;

    public ResultReporter(kotlin.jvm.functions.Function2 reporter, int kind) {
        this.kind = kind; this.reporter = reporter;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                reporter.invoke(null, "Saved recipients could not be opened.");
                return;
            }
            case 1: {
                reporter.invoke(Boolean.FALSE, "The daily limit of texts from Hermes is reached. Nothing was sent.");
                return;
            }
            case 2: {
                reporter.invoke(Boolean.FALSE, "Device access changed. Nothing was sent.");
                return;
            }
            default: {
                reporter.invoke(Boolean.TRUE, "Sending\u2026");
                return;
            }
        }
    }
}
