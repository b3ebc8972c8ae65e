/*
 * Wraps a blocking call as a coroutine body: the first pass of invokeSuspend moves work onto the
 * IO dispatcher, and the resumed pass hands its value to callback. A failure of work is returned
 * as a value rather than thrown, so callback receives either work's result or the Throwable it
 * threw, and must tell the two apart.
 */
package app.drawer;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.Dispatchers;

/**
 * Runs a blocking bridge call on the IO dispatcher and hands its result (or the error it threw)
 * to a callback on the launching (main) dispatcher.
 */
public final class GuardedCall extends SuspendLambda implements Function2<Object, Object, Object> {
    private final Function1<Object, ?> callback;
    private final Function0<?> work;
    /**
     * Resume point of the state machine: 0 before the IO hop, 1 once it has been started.
     */
    private int label;

    public GuardedCall(Function1<Object, ?> callback, Function0<?> work, Continuation<Object> completion) {
        super(2, completion);
        this.callback = callback;
        this.work = work;
    }

    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    public Continuation create(Object value, Continuation completion) {
        // Each start gets a fresh instance with label 0 that shares the same work and callback.
        return new GuardedCall(callback, work, completion);
    }

    @Override
    public Object invoke(Object scope, Object completion) {
        return ((GuardedCall) create(scope, (Continuation) completion)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public Object invokeSuspend(Object result) {
        Object suspended = IntrinsicsKt.getCOROUTINE_SUSPENDED();
        switch (label) {
            case 0:
                ResultKt.throwOnFailure(result);
                // Set before withContext so that, if it suspends, the later resume enters case 1
                // with the IO result.
                label = 1;
                result = BuildersKt.withContext(Dispatchers.getIO(), (scope, continuation) -> call(), this);
                if (result == suspended) return suspended;
                break;
            case 1:
                ResultKt.throwOnFailure(result);
                break;
            default:
                throw new IllegalStateException("call to 'resume' before 'invoke' with coroutine");
        }
        callback.invoke(result);
        return Unit.INSTANCE;
    }

    private Object call() {
        try {
            // Catching here means a failure of work reaches callback as a value instead of ending
            // the coroutine.
            return work.invoke();
        } catch (Throwable error) {
            return error;
        }
    }
}
