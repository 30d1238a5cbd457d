/*
 * Drives the simple search screen through Robolectric. Each test starts the home screen and
 * follows its search menu item into the search activity. It then types a query and waits for the
 * results list. The StandIns servers are started once per class before any test, and signOut runs
 * after each test so no session carries over. Results fill in asynchronously, so the tests poll
 * with idleUntil rather than asserting at once.
 */
package app.search

import android.os.Looper
import android.widget.SearchView
import androidx.recyclerview.widget.RecyclerView
import greenbits.moviepal.R
import greenbits.moviepal.feature.initialscreen.MainActivity
import greenbits.moviepal.feature.search.simple.view.SimpleSearchActivity
import greenbits.moviepal.feature.tvshowdetails.tvshow.view.ShowActivity
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standins.StandIns
import testing.findText
import testing.idleUntil
import testing.tapRow
import org.junit.After
import testing.signOut

@RunWith(RobolectricTestRunner::class)
class SearchTest {
    companion object {
        @BeforeClass
        @JvmStatic
        fun startServers() = StandIns.start()
    }

    @After
    fun tearDown() = signOut()

    /** Opens the search from Home's menu and types the query, waiting out the typing pause. */
    private fun search(query: String): SimpleSearchActivity {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(main).clickMenuItem(R.id.action_search)
        // The intent that the menu click queued is replayed into a real activity build, so the
        // search screen gets the same extras that Home sent.
        val search = Robolectric.buildActivity(SimpleSearchActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        search.findViewById<SearchView>(R.id.search_field).setQuery(query, false)
        // Advances the main looper's clock by 400 ms, the wait that the helper's comment names as
        // the typing pause.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
        return search
    }

    @Test
    fun theHitsOfASearchAreListedAndOneOpensItsShow() {
        val search = search("ght")
        val screen = search.window.decorView
        // Waiting for one hit first lets the others be checked with plain asserts: titles holding
        // the typed letters are listed, and one without them is not.
        idleUntil { findText(screen, "Night Market") != null }
        assertNotNull(findText(screen, "Harbour Lights"))
        assertNull(findText(screen, "Paper Kites"))

        tapRow(screen, "Night Market")
        // The row tap only queues the intent; the assertion reads the class it names rather than
        // starting the show screen.
        assertEquals(ShowActivity::class.java.name, shadowOf(search).nextStartedActivity.component!!.className)
    }

    @Test
    fun aBlankSearchListsNothing() {
        val search = search("  ")

        // A query of spaces alone counts as blank: the adapter holds zero rows, checked straight
        // after the pause with no polling.
        assertEquals(0, search.findViewById<RecyclerView>(R.id.search_results).adapter!!.itemCount)
    }
}
