/*
 * Checks the validation of the movie and show discovery forms. Each test builds a form, sets
 * fields and clicks the search menu item. It then either reads the intent that was started, or
 * finds none and compares the latest toast with the app's error string. A started results screen
 * carries the SearchOptions the form built, which is how the default genre selection is read.
 */
package greenbits.moviepal.feature.search.discover

import android.os.Looper
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import app.model.SearchOptions
import greenbits.moviepal.R
import greenbits.moviepal.feature.search.discover.movies.form.view.DiscoverMoviesFormActivity
import greenbits.moviepal.feature.search.discover.movies.results.view.DiscoverMoviesResultsActivity
import greenbits.moviepal.feature.search.discover.shows.form.DiscoverShowsFormActivity
import greenbits.moviepal.feature.search.discover.shows.results.DiscoverShowsResultsActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import standins.StandIns
import org.junit.After
import testing.signOut

@RunWith(RobolectricTestRunner::class)
class DiscoverFormsTest {
    companion object {
        @BeforeClass
        @JvmStatic
        fun startServers() = StandIns.start()
    }

    @After
    fun tearDown() = signOut()

    /**
     * Messages are compared with the app's own string resources, so a change of wording does not
     * break the tests.
     */
    private fun text(id: Int) = RuntimeEnvironment.getApplication().getString(id)

    @Test
    fun theMoviesFormSearchesEveryGenreUntilAllAreCleared() {
        val activity = Robolectric.buildActivity(DiscoverMoviesFormActivity::class.java).setup().get()
        // Idling runs any work the form posted during setup before the search is tried.
        shadowOf(Looper.getMainLooper()).idle()

        shadowOf(activity).clickMenuItem(R.id.search)
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(DiscoverMoviesResultsActivity::class.java.name, started.component!!.className)
        val options = started.getSerializableExtra("search_options") as SearchOptions
        // By default the options hold every genre from Genre.getAllExceptNone(). They are compared
        // as a set, so order does not matter.
        assertEquals(app.genre.Genre.getAllExceptNone().toSet(), options.selectedGenres)

        activity.findViewById<Button>(R.id.uncheck_all).performClick()
        shadowOf(activity).clickMenuItem(R.id.search)
        assertNull(shadowOf(activity).nextStartedActivity)
        assertEquals(text(R.string.selected_genres_error_empty), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun theMoviesFormRefusesAMinimumRatingAboveTheMaximum() {
        val activity = Robolectric.buildActivity(DiscoverMoviesFormActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        // A minimum of 8 above a maximum of 5 must be refused before any screen starts.
        activity.findViewById<EditText>(R.id.minimum_rating_input).setText("8")
        activity.findViewById<EditText>(R.id.maximum_rating_input).setText("5")

        shadowOf(activity).clickMenuItem(R.id.search)
        assertNull(shadowOf(activity).nextStartedActivity)
        assertEquals(text(R.string.minimum_rating_error_invalid_range), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun theShowsFormRefusesAFromYearAfterItsToYear() {
        val activity = Robolectric.buildActivity(DiscoverShowsFormActivity::class.java).setup().get()
        // In this test, a to-year at position 2 with a from-year at position 1 counts as from
        // after to, while a to-year at position 0 is accepted. So a lower position holds a later
        // year.
        activity.findViewById<Spinner>(R.id.fromYear).setSelection(1)
        activity.findViewById<Spinner>(R.id.toYear).setSelection(2)

        shadowOf(activity).clickMenuItem(R.id.action_search)
        assertNull(shadowOf(activity).nextStartedActivity)
        assertEquals(text(R.string.from_year_after_to_year_error), ShadowToast.getTextOfLatestToast())

        activity.findViewById<Spinner>(R.id.toYear).setSelection(0)
        shadowOf(activity).clickMenuItem(R.id.action_search)
        assertEquals(DiscoverShowsResultsActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }
}
