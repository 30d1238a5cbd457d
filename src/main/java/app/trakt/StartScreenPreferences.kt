/*
 * Stores which start screen the app opens on in SharedPreferences, saving the enum's key string
 * rather than its ordinal or name. Reading maps the stored string back to an entry and falls back
 * to HOME. Each entry also carries the label, description, icon and navigation menu id used to
 * show that choice.
 */
package app.trakt

import greenbits.moviepal.R

import android.content.SharedPreferences
import androidx.annotation.DrawableRes
import androidx.annotation.IdRes
import androidx.annotation.StringRes

class StartScreenPreferences (private val sharedPreferences: SharedPreferences) {

    fun getInitialScreen(): StartScreen {
        val key = sharedPreferences
            .getString(KEY_INITIAL_SCREEN, StartScreen.HOME.key)!!
        // A stored key that matches no entry, such as one from a removed screen, yields HOME
        // rather than an error.
        return StartScreen.entries.find { it.key == key } ?: StartScreen.HOME
    }

    fun setInitialScreen(value: StartScreen) {
        // apply() updates the in-memory preferences at once and writes to disk in the background.
        sharedPreferences.edit()
            .putString(KEY_INITIAL_SCREEN, value.key)
            .apply()
    }

    /**
     * The key strings are the persisted values, so changing one makes earlier saved choices fall
     * back to HOME.
     */
    enum class StartScreen(
        val key: String,
        @param:StringRes val labelRes: Int,
        @param:StringRes val descriptionRes: Int,
        @param:DrawableRes val iconRes: Int,
        @param:IdRes val menuId: Int
    ) {
        HOME("home", R.string.pref_title_screen_home, R.string.pref_description_screen_home, R.drawable.baseline_home_24, R.id.listings_nav_item),
        DISCOVER("discover", R.string.pref_title_screen_discover, R.string.pref_description_screen_discover, R.drawable.baseline_explore_24, R.id.discover_nav_item),
        CALENDAR("calendar", R.string.pref_title_screen_calendar, R.string.pref_description_screen_calendar, R.drawable.baseline_calendar_month_24, R.id.calendar_nav_item),
        WATCHLIST("watchlist", R.string.pref_title_screen_watchlist, R.string.pref_description_screen_watchlist, R.drawable.baseline_device_hub_24, R.id.watchlist_nav_item),
        SHARED_LISTS("shared_lists", R.string.pref_title_screen_shared_lists, R.string.pref_description_screen_shared_lists, R.drawable.baseline_playlist_play_24, R.id.shared_lists_nav_item);
    }

    companion object {
        private const val KEY_INITIAL_SCREEN = "initial_screen"
    }
}
