/*
 * Checks the watch-history screen opened from the drawer: a seen movie's picture arrives from the
 * image host, and the genre filter narrows the titles on each pager page. filterBy opens the
 * Filters dialog from the app bar, ticks one genre and confirms; it applies to whichever page is
 * showing, so the test moves the pager before filtering shows. Services are reset before each test
 * and the user is signed out after.
 */
package app.history

import android.app.AlertDialog
import android.content.DialogInterface
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.viewpager2.widget.ViewPager2
import greenbits.moviepal.R
import greenbits.moviepal.feature.history.history.HistoryActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import standins.StandIns
import testing.findText
import testing.forgetServices
import testing.idleUntil
import testing.openFromDrawer
import testing.signInAs
import testing.signOut

@RunWith(RobolectricTestRunner::class)
class HistoryTest {
    companion object {
        @BeforeClass
        @JvmStatic
        fun startServers() = StandIns.start()
    }

    @Before
    fun setUp() = forgetServices()

    @After
    fun tearDown() = signOut()

    /**
     * True when any view in the window shows this text.
     */
    private fun HistoryActivity.shows(text: String) = findText(window.decorView, text) != null

    /** Ticks the genre in the filters that the app bar's Filters opens for the page shown, and confirms. */
    private fun filterBy(history: HistoryActivity, genre: String) {
        findText(history.window.decorView, "Filters")!!.performClick()
        // The dialog shows after the click is handled, so it is waited for before being read.
        idleUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        findText(dialog.window!!.decorView, genre)!!.performClick()
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun aSeenMovieShowsItsPictureFromTmdb() {
        signInAs("kim")
        val history = openFromDrawer("Movies seen", HistoryActivity::class.java)
        idleUntil { history.shows("The Long Orbit") }
        var row = findText(history.window.decorView, "The Long Orbit") as View
        // Climbs from the title's text up through its parents until one holds an image view, which
        // is the row; reaching a parent that isn't a ViewGroup ends the test with a cast failure.
        while (row.findViewById<ImageView>(R.id.image) == null) row = row.parent as ViewGroup
        // The list shows a title's backdrops after the first; the image host paints each in one colour taken from its name.
        val colour = "movies-102-backdrop-2.png".hashCode() and 0x7f7f7f or 0x404040 or 0xff000000.toInt()
        // Null until the image has loaded and been decoded into a bitmap.
        fun shown() = (row.findViewById<ImageView>(R.id.image).drawable as? BitmapDrawable)?.bitmap?.getPixel(0, 0)
        idleUntil { shown() == colour }
        assertEquals(colour, shown())
    }

    @Test
    fun seenMoviesAndShowsShowAndAGenreFilterNarrowsThem() {
        signInAs("kim")
        val history = openFromDrawer("Movies seen", HistoryActivity::class.java)
        idleUntil { history.shows("The Long Orbit") && history.shows("Paper Kites") }

        filterBy(history, "Comedy")
        idleUntil { !history.shows("The Long Orbit") }
        assertNotNull(findText(history.window.decorView, "Paper Kites"))

        // The second page holds shows; the filter dialog then narrows that page alone.
        history.findViewById<ViewPager2>(R.id.history_pager).setCurrentItem(1)
        idleUntil { history.shows("Quiet Valley") && history.shows("Night Market") }
        filterBy(history, "Mystery")
        idleUntil { !history.shows("Night Market") }
        assertNotNull(findText(history.window.decorView, "Quiet Valley"))
    }
}
