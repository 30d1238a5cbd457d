/*
 * Picks a Resolver by platform level. SdkHolder reads Build.VERSION.SDK_INT by reflection once,
 * when the class is first used, and createResolver returns a ThreadLocalRandomSource on level 34
 * or higher and the parent's resolver otherwise.
 */
package compat.renderer;

import app.config.Resolver;
import app.error.SuppressedExceptionHandler;
import app.random.ThreadLocalRandomSource;

public class RendererFactory extends SuppressedExceptionHandler {
    private static final class SdkHolder {
        public static final SdkHolder instance = new SdkHolder();

        public static final Integer sdkInt;

        static {
            Integer value;
            try {
                Class<?> buildCls = Class.forName("android.os.Build$VERSION");
                Object fieldObj = buildCls.getField("SDK_INT").get(null);
                value = (fieldObj instanceof Integer) ? (Integer) fieldObj : null;
            } catch (Throwable t) {
                value = null;
            }
            // A failed lookup, a non-Integer field or a value of zero or less is stored as null.
            sdkInt = (value == null || value.intValue() <= 0) ? null : value;
        }

        private SdkHolder() { }
    }

    private boolean isSdkAtLeast(int v) {
        Integer sdk = SdkHolder.sdkInt;
        // An unknown level counts as new enough, so where the platform Build class cannot be read
        // the ThreadLocalRandomSource is chosen.
        return sdk == null || sdk.intValue() >= v;
    }

    @Override
    public Resolver createResolver() {
        if (isSdkAtLeast(34)) {
            return new ThreadLocalRandomSource();
        } else {
            return super.createResolver();
        }
    }
}
