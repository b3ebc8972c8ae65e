/*
 * Implements a no-argument Kotlin function whose result depends on the kind fixed at construction.
 * The result is one of: a constant boolean, Unit, whether a native library loads, today's epoch
 * day, the shell's root flag, or a side effect that opens the recovery page. Any kind outside 0 to
 * 9 falls to the default and returns Unit.
 */
package app.actions;

import app.chat.AppLog;
import app.ui.BaseActivity;

import java.time.LocalDate;

import kotlin.Result;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import shell.RootShell;

/** Value-returning lambdas, selected by kind. */
public final class CheckValueSupplier implements Function0 {
    public final int kind;
    public CheckValueSupplier(int kind) { this.kind = kind; }
    @Override public final Object invoke() {
        switch (kind) {
            case 0:
                return Boolean.FALSE;
            case 1:
                return Boolean.TRUE;
            case 2:
                return Unit.INSTANCE;
            case 3: {
                // true when the native terminal library loads
                Object result;
                try {
                    System.loadLibrary("herdrvt");
                    result = Unit.INSTANCE;
                } catch (Throwable e) {
                    result = ResultKt.createFailure(e);
                }
                // Capturing the outcome as a Result makes any Throwable, including a link error,
                // count as failure instead of propagating.
                return !(result instanceof Result.Failure);
            }
            case 4:
                // Days since the epoch in the default time zone, boxed as a Long.
                return Long.valueOf(LocalDate.now().toEpochDay());
            case 5:
                return Unit.INSTANCE;
            case 6:
                return Unit.INSTANCE;
            case 7:
                return RootShell.hasRoot;
            case 8:
                // The static swipe flag is set first, so it is already true when the shared cover
                // timeout runnable runs.
                BaseActivity.swipeUnlock = true;
                AppLog.log("recovery page opened by swipe");
                BaseActivity.coverTimeout.run();
                return Unit.INSTANCE;
            case 9:
                return Unit.INSTANCE;
            default:
                return Unit.INSTANCE;
        }
    }
}
