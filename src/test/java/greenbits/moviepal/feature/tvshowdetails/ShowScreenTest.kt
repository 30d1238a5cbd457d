package greenbits.moviepal.feature.tvshowdetails

import android.app.AlertDialog
import android.content.Intent
import android.os.Looper
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import app.auth.TraktClientHolder
import app.di.ServiceLocator
import app.model.Show
import app.watch.dialog.WatchDateDialog
import greenbits.moviepal.R
import greenbits.moviepal.feature.tvshowdetails.season.season.view.SeasonActivity
import greenbits.moviepal.feature.tvshowdetails.tvshow.view.ShowActivity
import kotlinx.coroutines.runBlocking
import movies.id.ShowKey
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standins.StandIns
import testing.findText
import testing.idleUntil
import testing.signInAsSam

@RunWith(RobolectricTestRunner::class)
class ShowScreenTest {
    companion object {
        @BeforeClass
        @JvmStatic
        fun startServers() = StandIns.start()
    }

    @After
    fun signOut() {
        ServiceLocator.remoteRepository.logout()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The show's screen as Home opens it, with the show the app's Trakt client reads. */
    private fun open(traktId: Int): ShowActivity {
        val show = runBlocking { TraktClientHolder.service.getShow(ShowKey(traktId)) }
        val intent = Intent(RuntimeEnvironment.getApplication(), ShowActivity::class.java).putExtra("show", show)
        return Robolectric.buildActivity(ShowActivity::class.java, intent).setup().get()
    }

    /** The row of the seasons list that shows the season's title. */
    private fun ShowActivity.season(title: String): View =
        findViewById<RecyclerView>(R.id.seasons_list).let { list -> (0 until list.childCount).map { list.getChildAt(it) }.first { findText(it, title) != null } }

    @Test
    fun markingASeasonSeenAtADateReadsBackFromTrakt() {
        signInAsSam()
        val show = open(11)
        idleUntil { findText(show.window.decorView, "0 of 2 episodes seen") != null }
        show.season("Season 2").findViewById<View>(R.id.watch_button).performClick()
        idleUntil { show.supportFragmentManager.fragments.flatMap { it.childFragmentManager.fragments }.any { it is WatchDateDialog } }
        val dialog = show.supportFragmentManager.fragments.flatMap { it.childFragmentManager.fragments }.filterIsInstance<WatchDateDialog>().single().dialog as AlertDialog
        idleUntil { dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled }
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idleUntil { findText(show.season("Season 2"), "100%") != null }
        assertNotNull("the other season stays unseen", findText(show.season("Season 1"), "0%"))

        val again = open(11)
        idleUntil { findText(again.window.decorView, "2 of 2 episodes seen") != null }
        assertEquals("100%", findText(again.season("Season 2"), "100%")!!.text.toString())
    }

    @Test
    fun aSeasonOpensItsScreen() {
        val show = open(12)
        idleUntil { findText(show.window.decorView, "Season 1") != null }
        show.season("Season 1").performClick()
        val started = shadowOf(show).nextStartedActivity
        assertEquals(SeasonActivity::class.java.name, started.component!!.className)
        assertEquals("Night Market", (started.getSerializableExtra("show") as Show).title)
    }
}
