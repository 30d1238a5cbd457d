/*
 * Provider that builds a new RecentlyWatchedAdapter from the context supplied by its single
 * provider on every get call.
 */
package app.factory;

import android.content.Context;

public final class ContextFactory implements L5.b_2 {
    private final ba.a_2 contextProvider;

    public ContextFactory(ba.a_2 provider) {
        this.contextProvider = provider;
    }

    public static ContextFactory create(ba.a_2 provider) {
        return new ContextFactory(provider);
    }

    public static RecentlyWatchedAdapter newInstance(Context context) {
        return new RecentlyWatchedAdapter(context);
    }

    @Override
    public RecentlyWatchedAdapter get() {
        // The context is fetched again on each call, so adapters are never shared between calls.
        return newInstance((Context) this.contextProvider.get());
    }
}
