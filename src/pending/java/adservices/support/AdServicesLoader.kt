/*
 * Runs a caller-supplied factory to build an ad services object. If its classes are missing at
 * runtime, it logs at debug level and returns null.
 */
package adservices.support

import android.content.Context
import android.util.Log

object AdServicesLoader {
    fun <T> loadAdServices(context: Context, tag: String, manager: (Context) -> T): T? {
        try {
            return manager.invoke(context)
        } catch (e: NoClassDefFoundError) {
            // Gracefully continue without adservices integration
            Log.d(tag, "Unable to find adservices code, check manifest for uses-library tag, versionS=" + AdServicesInfo.versionS())
            return null
        }
    }
}
