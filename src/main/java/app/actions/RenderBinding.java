package app.actions;

import app.chat.ChatSnapshot;
import app.core.CallableProvider;
import app.core.CallableRef;
import app.core.ContinuationBase;
import app.core.SuspendAction;
import app.ui.RecoveryActivity;
import dev.dalsavik.ChatsActivity;
import dev.dalsavik.update.UpdateActivity;
import dev.dalsavik.update.UpdateState;

/**
 * Routes a flow emission to an activity's render method. Kind 0 means target is a ChatsActivity
 * and any other kind an UpdateActivity. A mismatched target fails with ClassCastException.
 */
public final class RenderBinding implements SuspendAction, CallableProvider {
    public final RecoveryActivity target;
    public final int kind;


    public RenderBinding(RecoveryActivity target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final CallableRef reference() {
        switch (this.kind) {
            case 0:
                return new CallableRef((ChatsActivity) this.target, ChatsActivity.class, "render", "render(Ldev/dalsavik/data/History$Snapshot;)V");
            default:
                return new CallableRef((UpdateActivity) this.target, UpdateActivity.class, "render", "render(Ldev/dalsavik/update/UpdateState;)V");
        }
    }

    @Override
    public final Object invoke(Object obj, ContinuationBase continuation) {
        x.g_2 unit = x.g_2.a;
        switch (this.kind) {
            case 0:
                ChatSnapshot chatSnapshot = (ChatSnapshot) obj;
                ChatsActivity.render((ChatsActivity) this.target, chatSnapshot);
                break;
            default:
                UpdateState updateState = (UpdateState) obj;
                int i2 = UpdateActivity.DEFAULT_CODE;
                ((UpdateActivity) this.target).render(updateState);
                break;
        }
        return unit;
    }

    /**
     * Two bindings are equal when their references match, so they compare by activity and method
     * rather than by identity. hashCode uses the same reference.
     */
    @Override
    public final boolean equals(Object obj) {
        switch (this.kind) {
            case 0:
                return (obj instanceof SuspendAction) && (obj instanceof CallableProvider) && reference().equals(((CallableProvider) obj).reference());
            default:
                return (obj instanceof SuspendAction) && (obj instanceof CallableProvider) && reference().equals(((CallableProvider) obj).reference());
        }
    }

    @Override
    public final int hashCode() {
        switch (this.kind) {
            case 0:
                return reference().hashCode();
            default:
                return reference().hashCode();
        }
    }
}
