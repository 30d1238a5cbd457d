/*
 * Provider that builds a ConversationField from a Session and a ga.i_2 coroutine context resolved
 * on each get call.
 */
package app.factory;

import app.session.Session;

public final class PairFactory implements L5.b_2 {
    private final ba.a_2 dispatchersProvider;
    private final ba.a_2 sessionProvider;

    public PairFactory(ba.a_2 provider, ba.a_2 provider2) {
        // The first argument becomes the session provider and the second the context provider,
        // whatever order the fields are declared in.
        this.sessionProvider = provider;
        this.dispatchersProvider = provider2;
    }

    public static PairFactory create(ba.a_2 provider, ba.a_2 provider2) {
        return new PairFactory(provider, provider2);
    }

    public static ConversationField newInstance(Session session, ga.i_2 coroutineContext) {
        return new ConversationField(session, coroutineContext);
    }

    @Override
    public ConversationField get() {
        return newInstance((Session) this.sessionProvider.get(), (ga.i_2) this.dispatchersProvider.get());
    }
}
