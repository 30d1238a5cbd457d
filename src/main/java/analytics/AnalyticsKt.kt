/*
 * Lazily creates one shared FirebaseAnalytics instance from the application context; the volatile
 * field and double-checked lock make concurrent first calls create it only once.
 */
package analytics

import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.Firebase
import firebase.ext.firebase

@Volatile
private var instance: FirebaseAnalytics? = null
private val lock = Any()

fun Firebase.getAnalytics(): FirebaseAnalytics {
    if (instance == null) {
        synchronized(lock) {
            if (instance == null) {
                instance = FirebaseAnalytics.getInstance(Firebase.firebase().applicationContext)
            }
        }
    }
    return instance!!
}
