package app.mitavel

import android.app.AlertDialog
import android.os.Looper
import android.view.View
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.chip.ChipGroup
import greenbits.moviepal.R
import greenbits.moviepal.feature.initialscreen.MainActivity
import greenbits.moviepal.feature.search.discover.movies.form.view.DiscoverMoviesFormActivity
import greenbits.moviepal.feature.search.discover.movies.results.view.DiscoverMoviesResultsActivity
import greenbits.moviepal.feature.search.discover.shows.form.DiscoverShowsFormActivity
import greenbits.moviepal.feature.search.discover.shows.results.DiscoverShowsResultsActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import standins.StandIns
import testing.findText
import testing.idleUntil
import testing.tapRow

@RunWith(RobolectricTestRunner::class)
class DiscoverTest {
    companion object {
        @BeforeClass
        @JvmStatic
        fun startServers() = StandIns.start()
    }

    @Test
    fun aCuratedListChipAsksAUserWithoutPremiumToWatchAnAdOrBuyPremium() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId = R.id.discover_nav_item
        idleUntil { main.findViewById<ChipGroup>(R.id.mitaVelContainer)?.let { findText(it, "Sunday films") } != null }

        tapRow(main.findViewById(R.id.mitaVelContainer), "Sunday films")
        val dialog = ShadowDialog.getShownDialogs().last() as AlertDialog
        assertEquals(main.getString(R.string.locked), shadowOf(dialog).title)
        assertNull(shadowOf(main).nextStartedActivity)
    }

    @Test
    fun discoveringShowsListsTheShowsTraktFinds() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId = R.id.discover_nav_item
        shadowOf(Looper.getMainLooper()).idle()
        main.findViewById<View>(R.id.discoverShowsDiscover).performClick()
        val form = Robolectric.buildActivity(DiscoverShowsFormActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        shadowOf(form).clickMenuItem(R.id.action_search)
        val results = Robolectric.buildActivity(DiscoverShowsResultsActivity::class.java, shadowOf(form).nextStartedActivity).setup().get()

        val screen = results.window.decorView
        idleUntil { findText(screen, "Quiet Valley") != null && findText(screen, "Night Market") != null }
        assertNotNull(findText(screen, "Night Market"))
    }

    @Test
    fun discoveringMoviesListsTheMoviesTraktFinds() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId = R.id.discover_nav_item
        shadowOf(Looper.getMainLooper()).idle()
        main.findViewById<View>(R.id.discoverMoviesDiscover).performClick()
        val form = Robolectric.buildActivity(DiscoverMoviesFormActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        shadowOf(form).clickMenuItem(R.id.search)
        val results = Robolectric.buildActivity(DiscoverMoviesResultsActivity::class.java, shadowOf(form).nextStartedActivity).setup().get()

        val screen = results.window.decorView
        idleUntil { findText(screen, "Harbour Lights") != null && findText(screen, "The Long Orbit") != null }
        assertNotNull(findText(screen, "The Long Orbit"))
    }
}
