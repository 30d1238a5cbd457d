package app.suppression

import app.strategy.DefaultSuppressionStrategy
import app.strategy.SuppressionStrategy
import java.lang.reflect.Method

/**
 * Add suppressed exceptions to a given cause, if supported.
 */
abstract class ThrowableSuppressor {

    open fun addSuppressedIfSupported(cause: Throwable, exception: Throwable) {
        // Does nothing when the lookup found no method; otherwise exception is attached to cause.
        SuppressionMethods.addSuppressedMethod?.invoke(cause, exception)
    }

    open fun createFactory(): SuppressionStrategy {
        return DefaultSuppressionStrategy()
    }

    // Throwable's suppression methods, looked up reflectively; null where the runtime lacks them
    private object SuppressionMethods {
        /**
         * Matches the single-Throwable overload by signature; null leaves addSuppressedIfSupported
         * as a no-op.
         */
        val addSuppressedMethod: Method? = Throwable::class.java
            .methods
            .firstOrNull {
                it.name == "addSuppressed" &&
                    it.parameterTypes.size == 1 && it.parameterTypes.first() == Throwable::class.java
            }

        /**
         * Matched by name only; null when the runtime's Throwable has no such method.
         */
        val getSuppressedMethod: Method? = Throwable::class.java
            .methods
            .firstOrNull { it.name == "getSuppressed" }
    }
}
