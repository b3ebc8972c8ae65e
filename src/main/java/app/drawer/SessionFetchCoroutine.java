/*
 * Suspend lambda that asks a SessionClient for the insight under a fixed name and returns it, or
 * null if the call throws. invoke makes a fresh instance through create and runs it at once with
 * Unit, so each call does one fetch on its own instance while client and name are shared.
 */
package app.drawer;

import app.relay.SessionClient;

/**
 * Fetches one insight by name inside a coroutine. create stores the passed scope object in result on
 * the new instance.
 */
public final class SessionFetchCoroutine extends kotlin.coroutines.jvm.internal.SuspendLambda implements kotlin.jvm.functions.Function2<Object, Object, Object> {
    public final SessionClient client;
    public final String name;
    public Object result;

    public SessionFetchCoroutine(SessionClient sessionClient, String name, kotlin.coroutines.Continuation continuation) {
        super(2, continuation);
        this.client = sessionClient;
        this.name = name;
    }

    @Override
    public final Object invoke(Object value, Object completion) {
        kotlinx.coroutines.CoroutineScope scope = (kotlinx.coroutines.CoroutineScope) value;
        return ((SessionFetchCoroutine) create(scope, (kotlin.coroutines.Continuation) completion)).invokeSuspend(kotlin.Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object value) {
        Object insight;
        // throwOnFailure rethrows only if the resume value is a failure; on a first run it is Unit
        // and passes.
        kotlin.ResultKt.throwOnFailure(value);
        kotlinx.coroutines.CoroutineScope scope = (kotlinx.coroutines.CoroutineScope) this.result;
        try {
            // getInsight is called without a continuation, so the lambda finishes in a single step
            // with no suspension.
            insight = this.client.getInsight(this.name);
        } catch (Throwable error) {
            // Any Throwable, runtime errors included, is wrapped here instead of leaving the
            // coroutine.
            insight = kotlin.ResultKt.createFailure(error);
        }
        // An kotlin.Result.Failure result becomes null, so callers get null instead of that object.
        return insight instanceof kotlin.Result.Failure ? null : insight;
    }

    @Override
    public final kotlin.coroutines.Continuation create(Object value, kotlin.coroutines.Continuation continuation) {
        SessionFetchCoroutine fetch = new SessionFetchCoroutine(this.client, this.name, continuation);
        fetch.result = value;
        return fetch;
    }
}
