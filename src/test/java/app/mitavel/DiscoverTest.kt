/*
 * Checks the Discover tab of MainActivity: a curated list chip asks a user without premium to
 * unlock it instead of opening it, and the show and movie discover forms each search and list what
 * the server finds. discoverTab switches the bottom navigation and idles the looper; discover then
 * builds the form from the intent its entry started, clicks the form's search action, and builds
 * the results screen from the intent the form started in turn. Every test signs out afterwards.
 */
package app.mitavel

import android.app.Activity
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
import org.junit.After
import testing.signOut

@RunWith(RobolectricTestRunner::class)
class DiscoverTest {
    companion object {
        @BeforeClass
        @JvmStatic
        fun startServers() = StandIns.start()
    }

    @After
    fun tearDown() = signOut()

    /** Starts the app and switches to its Discover tab. */
    private fun discoverTab(): MainActivity {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Setting selectedItemId switches tabs as a tap would; the idle lets the tab's content
        // attach before anything is looked up in it.
        main.findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId = R.id.discover_nav_item
        shadowOf(Looper.getMainLooper()).idle()
        return main
    }

    /** Opens a discover form from the Discover tab and searches with what it starts with. */
    private fun <F : Activity, A : Activity> discover(entry: Int, form: Class<F>, searchItem: Int, results: Class<A>): A {
        val main = discoverTab()
        main.findViewById<View>(entry).performClick()
        val formActivity = Robolectric.buildActivity(form, shadowOf(main).nextStartedActivity).setup().get()
        // The form is given time to set up its menu and starting values before its search is
        // clicked.
        shadowOf(Looper.getMainLooper()).idle()
        shadowOf(formActivity).clickMenuItem(searchItem)
        return Robolectric.buildActivity(results, shadowOf(formActivity).nextStartedActivity).setup().get()
    }

    @Test
    fun aCuratedListChipAsksAUserWithoutPremiumToWatchAnAdOrBuyPremium() {
        val main = discoverTab()
        // The chip group may not exist yet, so ?.let turns its absence into null and the wait
        // keeps going.
        idleUntil { main.findViewById<ChipGroup>(R.id.mitaVelContainer)?.let { findText(it, "Sunday films") } != null }

        tapRow(main.findViewById(R.id.mitaVelContainer), "Sunday films")
        // The dialog shown last is the one the chip opened.
        val dialog = ShadowDialog.getShownDialogs().last() as AlertDialog
        assertEquals(main.getString(R.string.locked), shadowOf(dialog).title)
        // No activity starts, so the list stays closed until the lock is lifted.
        assertNull(shadowOf(main).nextStartedActivity)
    }

    @Test
    fun discoveringShowsListsTheShowsTraktFinds() {
        val results = discover(R.id.discoverShowsDiscover, DiscoverShowsFormActivity::class.java, R.id.action_search, DiscoverShowsResultsActivity::class.java)

        val screen = results.window.decorView
        idleUntil { findText(screen, "Quiet Valley") != null && findText(screen, "Night Market") != null }
        // Both shows were waited for just above, so this holds once that wait ends.
        assertNotNull(findText(screen, "Night Market"))
    }

    @Test
    fun discoveringMoviesListsTheMoviesTraktFinds() {
        val results = discover(R.id.discoverMoviesDiscover, DiscoverMoviesFormActivity::class.java, R.id.search, DiscoverMoviesResultsActivity::class.java)

        val screen = results.window.decorView
        idleUntil { findText(screen, "Harbour Lights") != null && findText(screen, "The Long Orbit") != null }
        assertNotNull(findText(screen, "The Long Orbit"))
    }
}
