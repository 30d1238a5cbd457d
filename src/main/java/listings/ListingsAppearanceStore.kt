/*
 * Keeps the listings layout mode in default shared preferences and exposes it as LiveData. Init
 * reads the stored name once, and setAppearance writes both the preference and the live value.
 */
package listings

import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.preference.PreferenceManager

open class ListingsAppearanceStore(context: Context) {
    /**
     * Keeps the application context, so the store never holds on to an Activity.
     */
    private val context: Context = context.applicationContext
    private val appearance: MutableLiveData<LayoutMode>

    init {
        appearance = MutableLiveData()
        // An unknown stored name makes valueOf throw; the bad key is then removed and LIST is
        // used, while a missing key falls back to LIST directly.
        val listingsAppearance: LayoutMode = try {
            val appearance = PreferenceManager.getDefaultSharedPreferences(context).getString("listings_appearance", null)
            appearance?.let {
                LayoutMode.valueOf(it)
            }?: DEFAULT_APPEARANCE
        } catch (e: IllegalArgumentException) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().remove("listings_appearance").apply()
            DEFAULT_APPEARANCE
        }
        appearance.value = listingsAppearance
    }

    fun getAppearance(): LiveData<LayoutMode> {
        return appearance
    }

    open fun setAppearance(newAppearance: LayoutMode) {
        // Stores the value as toString, which init parses back with valueOf, so the two must stay
        // matching.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("listings_appearance", newAppearance.toString()).apply()
        appearance.value = newAppearance
    }

    companion object {
        private val DEFAULT_APPEARANCE = LayoutMode.LIST
    }
}
