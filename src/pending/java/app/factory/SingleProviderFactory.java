/*
 * Provider that wraps the Store taken from its single provider in a new StoreHolder on every get
 * call.
 */
package app.factory;

import app.store.Store;

public final class SingleProviderFactory implements L5.b_2 {
    private final ba.a_2 storeProvider;

    public SingleProviderFactory(ba.a_2 provider) {
        this.storeProvider = provider;
    }

    public static SingleProviderFactory create(ba.a_2 provider) {
        return new SingleProviderFactory(provider);
    }

    public static StoreHolder newInstance(Store store) {
        return new StoreHolder(store);
    }

    @Override
    public StoreHolder get() {
        return newInstance((Store) this.storeProvider.get());
    }
}
