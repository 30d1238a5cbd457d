package statusdialog

import android.app.Activity
import android.view.View
import android.widget.CheckBox
import app.auth.TraktClientHolder
import app.di.ServiceLocator
import greenbits.moviepal.R
import greenbits.moviepal.feature.integration.trakt.oauth.view.IntegrateTraktOAuthActivity
import greenbits.moviepal.feature.moviedetails.movie.view.MovieActivity
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import standins.StandIns
import testing.findText
import testing.forgetServices
import testing.idleUntil
import testing.openMovie
import testing.signInAs
import testing.signOut

@RunWith(RobolectricTestRunner::class)
class CustomListStatusTest {
    companion object {
        @BeforeClass
        @JvmStatic
        fun startServers() = StandIns.start()
    }

    @Before
    fun setUp() = forgetServices()

    @After
    fun tearDown() = signOut()

    /** The movie's screen as Home opens it, and the dialog that its "Lists" button opens. */
    private fun openLists(traktId: Int): MovieActivity =
        openMovie(traktId).also { it.findViewById<View>(R.id.movie_lists_button).performClick() }

    /**
     * getLatestDialog gives null before any dialog has shown, so this fails if called too early;
     * that is why each wait checks getLatestDialog before it calls dialog().
     */
    private fun dialog(): View = ShadowDialog.getLatestDialog().window!!.decorView

    private fun itemsOnTrakt(list: String) =
        runBlocking { TraktClientHolder.service.getListItems("kim", list, ServiceLocator.remoteRepository.getAccessToken()) }.map { it.traktId.id }

    @Test
    fun aMovieGoesIntoOneListAndOutOfAnother() {
        signInAs("kim")
        openLists(2)
        // The wait needs both conditions: the dialog can exist before its list rows do.
        idleUntil { ShadowDialog.getLatestDialog() != null && findText(dialog(), "Rewatch") != null }
        val watchNext = findText(dialog(), "Watch next") as CheckBox
        val rewatch = findText(dialog(), "Rewatch") as CheckBox
        assertEquals(true to false, watchNext.isChecked to rewatch.isChecked)

        // Each click toggles a box: the movie leaves Watch next and joins Rewatch. Apply then
        // makes one addition and one removal, which the toast counts.
        watchNext.performClick()
        rewatch.performClick()
        dialog().findViewById<View>(R.id.applyButton).performClick()
        idleUntil { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Added to 1 list\nRemoved from 1 list", ShadowToast.getTextOfLatestToast())
        assertEquals(listOf(2), itemsOnTrakt("rewatch"))
        assertEquals(emptyList<Int>(), itemsOnTrakt("watch-next"))
    }

    @Test
    fun withoutTraktTheDialogAsksForTheAccountAndThenShowsTheLists() {
        val movie = openLists(1)
        // Signed out, the dialog shows an error text and a retry button instead of the lists.
        idleUntil { ShadowDialog.getLatestDialog() != null && dialog().findViewById<View>(R.id.retryButton) != null }
        assertEquals(View.VISIBLE, dialog().findViewById<View>(R.id.errorDescriptionTextView).visibility)
        dialog().findViewById<View>(R.id.retryButton).performClick()
        // Retry starts the OAuth screen for a result from the movie activity, not from the dialog,
        // so the result goes back to the activity. nextStartedActivityForResult removes that
        // intent from the queue.
        val oauth = shadowOf(movie).nextStartedActivityForResult.intent
        assertEquals(IntegrateTraktOAuthActivity::class.java.name, oauth.component!!.className)

        // Signing in before sending RESULT_OK acts as the OAuth screen finishing. The test then
        // expects the dialog to load the lists.
        signInAs("kim")
        shadowOf(movie).receiveResult(oauth, Activity.RESULT_OK, null)
        idleUntil { findText(dialog(), "Rewatch") != null }
        assertTrue(!(findText(dialog(), "Rewatch") as CheckBox).isChecked)
    }
}
