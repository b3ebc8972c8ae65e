package app.drawer;

import app.relay.SessionClient;

/**
 * Fetches one insight by name inside a coroutine. f stores the passed scope object in result on
 * the new instance.
 */
public final class SessionFetchCoroutine extends E.i_2 implements L.p_2 {
    public final SessionClient repo;
    public final String name;
    public Object result;

    public SessionFetchCoroutine(SessionClient sessionClient, String str, C.d_2 continuation) {
        super(2, continuation);
        this.repo = sessionClient;
        this.name = str;
    }

    @Override
    public final Object e(Object obj, Object obj2) {
        R.t_2 scope = (R.t_2) obj;
        return ((SessionFetchCoroutine) f((C.d_2) obj2, scope)).i(x.g_2.a);
    }

    @Override
    public final Object i(Object obj) {
        Object insight;
        i0.k_2.S(obj);
        R.t_2 scope = (R.t_2) this.result;
        SessionClient sessionClient = this.repo;
        String str = this.name;
        try {
            // Failures are caught rather than propagated.
            insight = sessionClient.getInsight(str);
        } catch (Throwable th) {
            insight = i0.k_2.j(th);
        }
        // An x.b_2 result becomes null, so callers get null instead of that object.
        return insight instanceof x.b_2 ? null : insight;
    }

    @Override
    public final C.d_2 f(C.d_2 continuation, Object obj) {
        SessionFetchCoroutine sessionFetchCoroutine = new SessionFetchCoroutine(this.repo, this.name, continuation);
        sessionFetchCoroutine.result = obj;
        return sessionFetchCoroutine;
    }
}
