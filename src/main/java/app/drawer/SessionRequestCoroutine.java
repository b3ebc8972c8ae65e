package app.drawer;

import app.relay.SessionClient;

/**
 * Runs the callback against the session inside a coroutine. f copies source and request into a
 * fresh instance for each run.
 */
public final class SessionRequestCoroutine extends E.i_2 implements L.p_2 {
    public final L.l_2 source;
    public final SessionClient request;

    public SessionRequestCoroutine(L.l_2 callback, SessionClient sessionClient, C.d_2 continuation) {
        super(2, continuation);
        this.source = callback;
        this.request = sessionClient;
    }

    @Override
    public final Object e(Object obj, Object obj2) {
        R.t_2 scope = (R.t_2) obj;
        return ((SessionRequestCoroutine) f((C.d_2) obj2, scope)).i(x.g_2.a);
    }

    @Override
    public final Object i(Object obj) {
        i0.k_2.S(obj);
        // Whatever the callback returns becomes the coroutine's result.
        return this.source.d(this.request);
    }

    @Override
    public final C.d_2 f(C.d_2 continuation, Object obj) {
        return new SessionRequestCoroutine(this.source, this.request, continuation);
    }
}
