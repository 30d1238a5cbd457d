/*
 * Provider that builds a Repository from a coroutine context, Preferences, a Session, a
 * ValueFactory and a cache, resolving the first four on each get call.
 */
package app.factory;

import app.preferences.Preferences;
import app.session.Session;

public final class QuintupleFactory implements L5.b_2 {
    private final ba.a_2 dbCacheProvider;
    private final ba.a_2 optionsProvider;
    private final ba.a_2 memberSourceCollectionResultValueFactoryProvider;
    private final ba.a_2 serviceProvider;
    private final ba.a_2 settingsProvider;

    public QuintupleFactory(ba.a_2 provider, ba.a_2 provider2, ba.a_2 provider3, ba.a_2 provider4, ba.a_2 provider5) {
        // Constructor order is context, Preferences, Session, ValueFactory, cache; the field names
        // do not follow this order, so create must be called in this order.
        this.serviceProvider = provider;
        this.optionsProvider = provider2;
        this.settingsProvider = provider3;
        this.memberSourceCollectionResultValueFactoryProvider = provider4;
        this.dbCacheProvider = provider5;
    }

    public static QuintupleFactory create(ba.a_2 provider, ba.a_2 provider2, ba.a_2 provider3, ba.a_2 provider4, ba.a_2 provider5) {
        return new QuintupleFactory(provider, provider2, provider3, provider4, provider5);
    }

    public static Repository newInstance(ga.i_2 coroutineContext, Preferences preferences, Session session, ValueFactory valueFactory, K5.a_2 cache) {
        return new Repository(coroutineContext, preferences, session, valueFactory, cache);
    }

    @Override
    public Repository get() {
        // The fifth provider is not resolved with get; it is passed whole to L5.a_2.a, and that
        // result becomes the cache argument.
        return newInstance((ga.i_2) this.serviceProvider.get(), (Preferences) this.optionsProvider.get(), (Session) this.settingsProvider.get(), (ValueFactory) this.memberSourceCollectionResultValueFactoryProvider.get(), L5.a_2.a(this.dbCacheProvider));
    }
}
