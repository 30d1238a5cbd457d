// Stand-in for androidx.preference's PreferenceManager: the default preferences file is
// "<package>_preferences", and a settings screen's preferences are kept there.
package androidx.preference

import android.content.Context
import android.content.SharedPreferences

class PreferenceManager internal constructor(context: Context) {
    val sharedPreferences: SharedPreferences? = getDefaultSharedPreferences(context)

    companion object {
        @JvmStatic
        fun getDefaultSharedPreferences(context: Context): SharedPreferences =
            context.getSharedPreferences(context.packageName + "_preferences", Context.MODE_PRIVATE)
    }
}
