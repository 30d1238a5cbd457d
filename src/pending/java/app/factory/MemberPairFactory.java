/*
 * Provider that builds a MemberPair from two Source values, each taken from its own provider when
 * get is called.
 */
package app.factory;

public final class MemberPairFactory implements L5.b_2 {
    private final ba.a_2 firstSourceProvider;
    private final ba.a_2 secondSourceProvider;

    public MemberPairFactory(ba.a_2 provider, ba.a_2 provider2) {
        this.firstSourceProvider = provider;
        this.secondSourceProvider = provider2;
    }

    public static MemberPairFactory create(ba.a_2 provider, ba.a_2 provider2) {
        return new MemberPairFactory(provider, provider2);
    }

    public static MemberPair newInstance(Source source, Source source2) {
        return new MemberPair(source, source2);
    }

    @Override
    public MemberPair get() {
        // The first constructor argument supplies the first Source and the second supplies the
        // second, so swapping providers swaps the pair.
        return newInstance((Source) this.firstSourceProvider.get(), (Source) this.secondSourceProvider.get());
    }
}
