// Stand-in for AndroidX LocalBroadcastManager (not served here): delivers an intent at once to the
// receivers in this process whose filter matches it.
package androidx.localbroadcastmanager.content

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter

class LocalBroadcastManager private constructor(private val context: Context) {
    private val receivers = ArrayList<Pair<BroadcastReceiver, IntentFilter>>()

    fun registerReceiver(receiver: BroadcastReceiver, filter: IntentFilter) {
        receivers.add(receiver to filter)
    }

    fun unregisterReceiver(receiver: BroadcastReceiver) {
        receivers.removeAll { it.first === receiver }
    }

    /** True when some receiver took the intent. */
    fun sendBroadcast(intent: Intent): Boolean {
        val matching = receivers.filter { (_, filter) ->
            filter.match(intent.action, intent.type, intent.scheme, intent.data, intent.categories, "LocalBroadcastManager") >= 0
        }
        // Receivers run inside this call, as with androidx's sendBroadcastSync, while its
        // sendBroadcast delivers later on the main thread.
        matching.forEach { (receiver, _) -> receiver.onReceive(context, intent) }
        return matching.isNotEmpty()
    }

    companion object {
        private var shared: LocalBroadcastManager? = null

        @JvmStatic
        fun getInstance(context: Context): LocalBroadcastManager =
            shared?.takeIf { it.context === context.applicationContext }
                ?: LocalBroadcastManager(context.applicationContext).also { shared = it }
    }
}
