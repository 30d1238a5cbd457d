package app.history

import android.app.AlertDialog
import android.content.DialogInterface
import android.view.View
import androidx.viewpager2.widget.ViewPager2
import greenbits.moviepal.R
import greenbits.moviepal.feature.history.history.HistoryActivity
import org.junit.After
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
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

    private fun HistoryActivity.shows(text: String) = findText(window.decorView, text) != null

    /** Ticks the genre in the filters that the menu opens for the page shown, and confirms. */
    private fun filterBy(history: HistoryActivity, genre: String) {
        shadowOf(history).clickMenuItem(R.id.action_filters)
        idleUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        findText(dialog.window!!.decorView, genre)!!.performClick()
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    }

    @Test
    fun seenMoviesAndShowsShowAndAGenreFilterNarrowsThem() {
        signInAs("kim")
        val history = openFromDrawer("Movies seen", HistoryActivity::class.java)
        idleUntil { history.shows("The Long Orbit") && history.shows("Paper Kites") }

        filterBy(history, "Comedy")
        idleUntil { !history.shows("The Long Orbit") }
        assertNotNull(findText(history.window.decorView, "Paper Kites"))

        history.findViewById<ViewPager2>(R.id.history_pager).setCurrentItem(1)
        idleUntil { history.shows("Quiet Valley") && history.shows("Night Market") }
        filterBy(history, "Science fiction")
        idleUntil { history.shows("No titles match these filters") }
        assertNull(findText(history.window.decorView, "Quiet Valley"))
    }
}
