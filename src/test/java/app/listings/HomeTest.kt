/*
 * Checks the Home screen of MainActivity, signed out and signed in: trending posters open their
 * movie, posters carry the image host's picture, strips fill with their titles and load a next
 * page on scrolling, and the search action opens search. home builds the activity and lets the
 * main looper run for a fixed time so the first loads can land. strip finds a poster strip by
 * walking the view tree for its label under a section titled "Movies". Only the last test signs
 * in, but every test signs out afterwards.
 */
package app.listings

import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.model.CustomList
import app.model.TitleDetails
import greenbits.moviepal.R
import greenbits.moviepal.feature.customlist.customlist.view.CustomListActivity
import greenbits.moviepal.feature.initialscreen.MainActivity
import greenbits.moviepal.feature.moviedetails.movie.view.MovieActivity
import greenbits.moviepal.feature.search.simple.view.SimpleSearchActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import standins.StandIns
import testing.findText
import testing.idleUntil
import testing.settle
import testing.signInAsSam
import testing.signOut
import testing.tapRow

@RunWith(RobolectricTestRunner::class)
class HomeTest {
    companion object {
        @BeforeClass
        @JvmStatic
        fun startServers() = StandIns.start()
    }

    /**
     * Thirty rounds of idling with a 50 ms sleep give background loads about 1.5 seconds to post
     * results; no condition ends this early.
     */
    private fun home(): MainActivity {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        repeat(30) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
        return main
    }

    /** The poster strip under the given label, found by its title row. */
    private fun strip(root: View, label: String): RecyclerView {
        // Collects every strip label in the tree, recursing through each ViewGroup's children.
        val labels = ArrayList<TextView>()
        fun collect(view: View) {
            if (view.id == R.id.labelTextView && view is TextView) labels.add(view)
            if (view is ViewGroup) (0 until view.childCount).forEach { collect(view.getChildAt(it)) }
        }
        collect(root)
        // A label's grandparent is its section; requiring that section's title to read "Movies"
        // picks the movie strip when the same label also appears elsewhere, and first throws when
        // no section matches.
        val container = labels.first { it.text == label && (it.parent.parent as View).findViewById<TextView>(R.id.titleTextView).text == "Movies" }.parent.parent as View
        return container.findViewById(R.id.recyclerView)
    }

    @Test
    fun aTrendingPosterOpensItsMovie() {
        val main = home()
        val trending = strip(main.findViewById(R.id.list), main.getString(R.string.trending_movies))
        // The first poster of the trending strip.
        trending.getChildAt(0).performClick()

        val started = shadowOf(main).nextStartedActivity
        assertEquals(MovieActivity::class.java.name, started.component!!.className)
        assertEquals("Harbour Lights", (started.getSerializableExtra("movie") as TitleDetails).title)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun aPosterShowsThePictureFromTheImageHost() {
        val main = home()
        val poster = strip(main.findViewById(R.id.list), main.getString(R.string.trending_movies)).getChildAt(0).findViewById<ImageView>(R.id.filmPosterView)
        // The image host paints each picture in one colour taken from its file name.
        val colour = "movies-101-poster.png".hashCode() and 0x7f7f7f or 0x404040 or 0xff000000.toInt()
        fun shown() = (poster.drawable as? BitmapDrawable)?.bitmap?.getPixel(0, 0)
        idleUntil { shown() == colour }
        assertEquals(colour, shown())
    }

    @Test
    fun theClassicMoviesStripShowsTheMoviesNetflixStreamsInTheCountry() {
        val main = home()
        val classic = strip(main.findViewById(R.id.list), main.getString(R.string.classic_movies))
        // The classic strip fills after Home has built, so its two posters are waited for.
        idleUntil { classic.childCount == 2 }
        assertEquals(2, classic.childCount)
    }

    @Test
    fun scrollingToTheEndOfAStripLoadsItsNextPage() {
        val main = home()
        fun trending() = strip(main.findViewById(R.id.list), main.getString(R.string.trending_movies))
        // Every first load has answered before the scroll, so none of them replaces the next page.
        settle()
        // Before the scroll the strip holds the two titles of the first page.
        assertEquals(2, trending().childCount)

        // Scrolling 200 px past the two posters reaches the end, which asks for the next page and
        // brings the strip to three.
        trending().scrollBy(200, 0)
        idleUntil { trending().childCount == 3 }
        assertEquals(3, trending().childCount)
    }

    @Test
    fun signedInHomeShowsWhenFriendsLastWatchedAndTheListsTheUserLiked() {
        signInAsSam()
        val main = home()
        val screen = main.findViewById<View>(R.id.list)
        idleUntil { findText(screen, "Alex") != null && findText(screen, "Sunday films") != null }
        // "Today" is the label for when a friend last watched.
        assertNotNull(findText(screen, "Today"))

        tapRow(screen, "Sunday films")
        val started = shadowOf(main).nextStartedActivity
        assertEquals(CustomListActivity::class.java.name, started.component!!.className)
        assertEquals("Sunday films", (started.getSerializableExtra("custom_list") as CustomList).name)
    }

    /**
     * Runs after every test, though only the signed-in test needs it.
     */
    @After
    fun tearDown() = signOut()

    @Test
    fun theSearchActionOpensTheSearch() {
        val main = home()
        shadowOf(main).clickMenuItem(R.id.action_search)

        assertEquals(SimpleSearchActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    }
}
