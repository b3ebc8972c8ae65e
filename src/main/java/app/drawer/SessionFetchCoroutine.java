package app.drawer;

import app.relay.SessionClient;

/**
 * Fetches one insight by name inside a coroutine. f stores the passed scope object in result on
 * the new instance.
 */
public final class SessionFetchCoroutine extends kotlin.coroutines.jvm.internal.SuspendLambda implements kotlin.jvm.functions.Function2<Object, Object, Object> {
    public final SessionClient repo;
    public final String name;
    public Object result;

    public SessionFetchCoroutine(SessionClient sessionClient, String str, kotlin.coroutines.Continuation continuation) {
        super(2, continuation);
        this.repo = sessionClient;
        this.name = str;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        kotlinx.coroutines.CoroutineScope scope = (kotlinx.coroutines.CoroutineScope) obj;
        return ((SessionFetchCoroutine) create(scope, (kotlin.coroutines.Continuation) obj2)).invokeSuspend(kotlin.Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        Object insight;
        kotlin.ResultKt.throwOnFailure(obj);
        kotlinx.coroutines.CoroutineScope scope = (kotlinx.coroutines.CoroutineScope) this.result;
        SessionClient sessionClient = this.repo;
        String str = this.name;
        try {
            // Failures are caught rather than propagated.
            insight = sessionClient.getInsight(str);
        } catch (Throwable th) {
            insight = kotlin.ResultKt.createFailure(th);
        }
        // An kotlin.Result.Failure result becomes null, so callers get null instead of that object.
        return insight instanceof kotlin.Result.Failure ? null : insight;
    }

    @Override
    public final kotlin.coroutines.Continuation create(Object obj, kotlin.coroutines.Continuation continuation) {
        SessionFetchCoroutine sessionFetchCoroutine = new SessionFetchCoroutine(this.repo, this.name, continuation);
        sessionFetchCoroutine.result = obj;
        return sessionFetchCoroutine;
    }
}
