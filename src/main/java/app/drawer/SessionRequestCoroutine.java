/*
 * Suspend lambda that passes a SessionClient to a Function1 and returns whatever the function
 * returns. Unlike SessionFetchCoroutine it catches nothing, so any exception from the callback
 * propagates to the coroutine. invoke builds a fresh instance through create for each run.
 */
package app.drawer;

import app.relay.SessionClient;

/**
 * Runs the callback against the session inside a coroutine. create copies callback and client into a
 * fresh instance for each run.
 */
public final class SessionRequestCoroutine extends kotlin.coroutines.jvm.internal.SuspendLambda implements kotlin.jvm.functions.Function2<Object, Object, Object> {
    public final kotlin.jvm.functions.Function1 callback;
    public final SessionClient client;

    public SessionRequestCoroutine(kotlin.jvm.functions.Function1 callback, SessionClient sessionClient, kotlin.coroutines.Continuation continuation) {
        super(2, continuation);
        this.callback = callback;
        this.client = sessionClient;
    }

    @Override
    public final Object invoke(Object value, Object completion) {
        kotlinx.coroutines.CoroutineScope scope = (kotlinx.coroutines.CoroutineScope) value;
        // Runs the new instance at once with Unit as the resume value.
        return ((SessionRequestCoroutine) create(scope, (kotlin.coroutines.Continuation) completion)).invokeSuspend(kotlin.Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        kotlin.ResultKt.throwOnFailure(result);
        // Calls the callback synchronously with the captured client; its return value, null
        // included, becomes the coroutine's result.
        return this.callback.invoke(this.client);
    }

    @Override
    public final kotlin.coroutines.Continuation create(Object value, kotlin.coroutines.Continuation continuation) {
        // The scope passed in is not kept.
        return new SessionRequestCoroutine(this.callback, this.client, continuation);
    }
}
