package app.actions;

import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.Intrinsics;

import dev.dalsavik.App;
import hermes.HermesService;
import realtime.CallRegistry;

public final class OperationLambda implements Function1 {
    public final int kind;
    public final ChatViewModel chat;
    public final String operationId;

    public OperationLambda(ChatViewModel chatViewModel, String str, int kind) {
        this.kind = kind;
        this.chat = chatViewModel;
        this.operationId = str;
    }

    @Override
    public final Object invoke(Object arg) {
        int i = this.kind;
        CallRegistry it = (CallRegistry) arg;
        switch (i) {
            // Both branches are identical: history is flushed first, then the run is updated.
            case 0:
                Intrinsics.checkNotNullParameter(it, "it");
                ChatViewModel chatViewModel = this.chat;
                chatViewModel.app.getHistory().flush();
                HermesService timers = chatViewModel.app.getHermes();
                timers.getClass();
                String operationId = this.operationId;
                Intrinsics.checkNotNullParameter(operationId, "operationId");
                // Returns whatever updateRun gives for this operation id.
                return timers.updateRun(operationId, new hermes.QueuedStatusUpdate(null, 1));
            default:
                Intrinsics.checkNotNullParameter(it, "it");
                App app = this.chat.app;
                app.getHistory().flush();
                HermesService timers2 = app.getHermes();
                timers2.getClass();
                String operationId2 = this.operationId;
                Intrinsics.checkNotNullParameter(operationId2, "operationId");
                return timers2.updateRun(operationId2, new hermes.QueuedStatusUpdate(null, 1));
        }
    }
}
