package app.actions;

import dev.dalsavik.App;
import hermes.HermesService;
import realtime.CallbackRegistry;
import util.IconRef;

public final class OperationLambda implements L.l_2 {
    public final int kind;
    public final ChatViewModel chat;
    public final String operationId;

    public OperationLambda(ChatViewModel chatViewModel, String str, int kind) {
        this.kind = kind;
        this.chat = chatViewModel;
        this.operationId = str;
    }

    @Override
    public final Object d(Object arg) {
        int i = this.kind;
        CallbackRegistry it = (CallbackRegistry) arg;
        switch (i) {
            // Both branches are identical: history is flushed first, then the run is updated.
            case 0:
                M.l_2.e(it, "it");
                ChatViewModel chatViewModel = this.chat;
                chatViewModel.app.getHistory().flush();
                HermesService timers = chatViewModel.app.getTimers();
                timers.getClass();
                String operationId = this.operationId;
                M.l_2.e(operationId, "operationId");
                // Returns whatever updateRun gives for this operation id.
                return timers.updateRun(operationId, new IconRef(24));
            default:
                M.l_2.e(it, "it");
                App app = this.chat.app;
                app.getHistory().flush();
                HermesService timers2 = app.getTimers();
                timers2.getClass();
                String operationId2 = this.operationId;
                M.l_2.e(operationId2, "operationId");
                return timers2.updateRun(operationId2, new IconRef(24));
        }
    }
}
