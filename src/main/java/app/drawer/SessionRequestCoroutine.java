package app.drawer;

import app.relay.SessionClient;

/**
 * Runs the callback against the session inside a coroutine. f copies source and request into a
 * fresh instance for each run.
 */
public final class SessionRequestCoroutine extends kotlin.coroutines.jvm.internal.SuspendLambda implements kotlin.jvm.functions.Function2<Object, Object, Object> {
    public final kotlin.jvm.functions.Function1 source;
    public final SessionClient request;

    public SessionRequestCoroutine(kotlin.jvm.functions.Function1 callback, SessionClient sessionClient, kotlin.coroutines.Continuation continuation) {
        super(2, continuation);
        this.source = callback;
        this.request = sessionClient;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        kotlinx.coroutines.CoroutineScope scope = (kotlinx.coroutines.CoroutineScope) obj;
        return ((SessionRequestCoroutine) create(scope, (kotlin.coroutines.Continuation) obj2)).invokeSuspend(kotlin.Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        kotlin.ResultKt.throwOnFailure(obj);
        // Whatever the callback returns becomes the coroutine's result.
        return this.source.invoke(this.request);
    }

    @Override
    public final kotlin.coroutines.Continuation create(Object obj, kotlin.coroutines.Continuation continuation) {
        return new SessionRequestCoroutine(this.source, this.request, continuation);
    }
}
