/*
 * Adapts an activity method into a Flow collector: each emitted value is cast and passed to
 * ChatsActivity.populateChats for kind 0, or to UpdateActivity.render for any other kind. It also
 * implements FunctionAdapter, so equals and hashCode go through a function reference built from
 * the receiver and method. Two bindings to the same activity and method therefore count as equal,
 * whatever object holds them.
 */
package app.actions;

import app.chat.ChatSnapshot;
import kotlin.coroutines.Continuation;
import kotlin.jvm.internal.FunctionAdapter;
import kotlin.jvm.internal.FunctionReferenceImpl;
import kotlinx.coroutines.flow.FlowCollector;
import app.ui.BaseActivity;
import dev.dalsavik.ChatsActivity;
import dev.dalsavik.update.UpdateActivity;
import dev.dalsavik.update.UpdateState;

public final class RenderBinding implements FlowCollector, FunctionAdapter {
    public final BaseActivity target;
    public final int kind;


    public RenderBinding(BaseActivity target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final kotlin.Function getFunctionDelegate() {
        return reference();
    }

    /**
     * A fresh reference is built on each call from the receiver, its class, the method name and
     * its JVM signature; arity 1 matches the single value emit forwards. References built from the
     * same receiver and method compare equal, which equals and hashCode rely on.
     */
    public final FunctionReferenceImpl reference() {
        switch (this.kind) {
            case 0:
                return new FunctionReferenceImpl(1, (ChatsActivity) this.target, ChatsActivity.class, "populateChats", "populateChats(Lapp/chat/ChatSnapshot;)V", 0);
            default:
                return new FunctionReferenceImpl(1, (UpdateActivity) this.target, UpdateActivity.class, "render", "render(Ldev/dalsavik/update/UpdateState;)V", 0);
        }
    }

    @Override
    public final Object emit(Object obj, Continuation continuation) {
        kotlin.Unit unit = kotlin.Unit.INSTANCE;
        switch (this.kind) {
            case 0:
                ChatSnapshot chatSnapshot = (ChatSnapshot) obj;
                ((ChatsActivity) this.target).populateChats(chatSnapshot);
                break;
            default:
                UpdateState updateState = (UpdateState) obj;
                ((UpdateActivity) this.target).render(updateState);
                break;
        }
        // Returning Unit means emit has finished, so collection never suspends here.
        return unit;
    }

    @Override
    public final boolean equals(Object obj) {
        switch (this.kind) {
            case 0:
                // Both branches compare the same way: any object that is both a FlowCollector and
                // a FunctionAdapter with an equal delegate matches, even an instance of another
                // class.
                return (obj instanceof FlowCollector) && (obj instanceof FunctionAdapter) && reference().equals(((FunctionAdapter) obj).getFunctionDelegate());
            default:
                return (obj instanceof FlowCollector) && (obj instanceof FunctionAdapter) && reference().equals(((FunctionAdapter) obj).getFunctionDelegate());
        }
    }

    @Override
    public final int hashCode() {
        switch (this.kind) {
            case 0:
                // Hashing the same reference that equals compares keeps equal bindings at equal
                // hash codes.
                return reference().hashCode();
            default:
                return reference().hashCode();
        }
    }
}
