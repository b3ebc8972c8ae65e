/*
 * Given a CallRegistry, flushes the app's conversation history, then passes the stored operation
 * id to the Hermes service's updateRun with a new QueuedStatusUpdate and returns that result. The
 * registry argument is only null-checked, and kind chooses between two branches that do the same
 * work.
 */
package app.actions;

import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.Intrinsics;

import dev.dalsavik.App;
import hermes.HermesService;
import realtime.CallRegistry;

public final class RunSavedMarker implements Function1 {
    public final int kind;
    public final TurnRunner runner;
    public final String operationId;

    public RunSavedMarker(TurnRunner runner, String operationId, int kind) {
        this.kind = kind;
        this.runner = runner;
        this.operationId = operationId;
    }

    @Override
    public final Object invoke(Object arg) {
        int i = this.kind;
        // An argument that is not a CallRegistry fails here with a ClassCastException, before
        // anything is flushed.
        CallRegistry it = (CallRegistry) arg;
        switch (i) {
            // Both branches are identical: history is flushed first, then the run is updated.
            case 0:
                Intrinsics.checkNotNullParameter(it, "it");
                TurnRunner runner = this.runner;
                runner.app.getHistory().flush();
                HermesService timers = runner.app.getHermes();
                timers.getClass();
                String operationId = this.operationId;
                // This check runs after the flush, so a null operation id still flushes history
                // and then throws before updateRun is called.
                Intrinsics.checkNotNullParameter(operationId, "operationId");
                // Returns whatever updateRun gives for this operation id.
                return timers.updateRun(operationId, new hermes.QueuedStatusUpdate(null, 1));
            default:
                Intrinsics.checkNotNullParameter(it, "it");
                App app = this.runner.app;
                app.getHistory().flush();
                HermesService timers2 = app.getHermes();
                timers2.getClass();
                String operationId2 = this.operationId;
                Intrinsics.checkNotNullParameter(operationId2, "operationId");
                return timers2.updateRun(operationId2, new hermes.QueuedStatusUpdate(null, 1));
        }
    }
}
