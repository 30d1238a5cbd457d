package app.error

import app.suppression.ThrowableSuppressor

abstract class SuppressedExceptionHandler : ThrowableSuppressor() {
    /**
     * An unknown SDK level counts as supported, so any runtime that isn't Android calls
     * addSuppressed directly.
     */
    private fun isSdkAtLeast(minSdk: Int): Boolean = SdkIntHolder.SDK_INT?.let { it >= minSdk } ?: true

    /**
     * Calls `Throwable.addSuppressed()` directly when the Android SDK level is at least 19
     * or cannot be determined; otherwise falls back to the parent implementation.
     */
    override fun addSuppressedIfSupported(cause: Throwable, exception: Throwable) {
        if (isSdkAtLeast(19)) {
            cause.addSuppressed(exception)
        } else {
            super.addSuppressedIfSupported(cause, exception)
        }
    }

    private object SdkIntHolder {
        /**
         * Read by reflection once, on first use, so the class loads even where android.os.Build is
         * absent. A missing class, a non-Int value or a value of zero or less gives null.
         */
        val SDK_INT = try {
            val buildClass = Class.forName("android.os.Build\$VERSION")
            val field = buildClass.getField("SDK_INT")
            (field.get(null) as? Int)?.takeIf { it > 0 }
        } catch (e: Throwable) {
            null
        }
    }
}
