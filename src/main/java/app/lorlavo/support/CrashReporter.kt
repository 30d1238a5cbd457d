/*
 * Forwards throwables to the Crashlytics singleton.
 */
package app.lorlavo.support

import com.google.firebase.crashlytics.FirebaseCrashlytics

/**
 * Sends handled errors to Crashlytics.
 */
open class CrashReporter {
    open fun report(error: Throwable) {
        FirebaseCrashlytics.getInstance().recordException(error)
    }

    /**
     * Delegates to report, so a subclass overriding report changes both entry points.
     */
    open fun logException(error: Throwable) = report(error)
}
