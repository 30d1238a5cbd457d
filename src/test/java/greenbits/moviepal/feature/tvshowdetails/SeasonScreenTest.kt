/*
 * Robolectric tests of the season and episode screens, run against servers started once for the
 * class. Each screen is reached the way a user reaches it. open fetches the show through the app's
 * Trakt client, builds the show screen and taps the Seasons tab and then the season row. It then
 * builds the season screen from the intent that tap recorded; openEpisode repeats that one level
 * down. Seen, watchlist and rating changes are checked on the screen and then read back from
 * Trakt, through the watched progress, the sync manager's collection list or the raw ratings call.
 * Tests that write sign in first, and tearDown signs out.
 */
package greenbits.moviepal.feature.tvshowdetails

import android.app.AlertDialog
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.ImageView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import app.auth.TraktClientHolder
import app.di.ServiceLocator
import app.lorlavo.support.Result
import app.model.Episode
import app.model.ShowWatchedProgress
import app.model.getWatchState
import app.model.SeenStatus
import app.showdetail3.ShowDetailViewModel
import greenbits.moviepal.R
import greenbits.moviepal.feature.tvshowdetails.episode.episode.view.EpisodeActivity
import greenbits.moviepal.feature.tvshowdetails.episode.episode.view.EpisodeSeenDialog
import greenbits.moviepal.feature.tvshowdetails.season.season.view.SeasonActivity
import greenbits.moviepal.feature.tvshowdetails.tvshow.view.ShowActivity
import kotlinx.coroutines.runBlocking
import movies.id.MovieKey
import movies.id.ShowKey
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import standins.StandIns
import testing.findText
import testing.confirmWatchDate
import testing.idleUntil
import testing.signInAsSam
import testing.signOut
import testing.tapRow

@RunWith(RobolectricTestRunner::class)
class SeasonScreenTest {
    companion object {
        @BeforeClass
        @JvmStatic
        fun startServers() = StandIns.start()
    }

    @After
    fun tearDown() = signOut()

    /** The season's screen as the show's seasons page opens it. */
    private fun open(showId: Int, title: String): SeasonActivity {
        val show = runBlocking { TraktClientHolder.service.getShow(ShowKey(showId)) }
        // The show goes in as the "show" extra, as a launch of the show screen would pass it.
        val showScreen = Robolectric.buildActivity(ShowActivity::class.java, Intent(RuntimeEnvironment.getApplication(), ShowActivity::class.java).putExtra("show", show)).setup().get()
        tapRow(showScreen.findViewById(R.id.tabs), "Seasons")
        // The seasons list fills asynchronously, so the tap waits until the season's title is on
        // screen.
        idleUntil { findText(showScreen.window.decorView, title) != null }
        tapRow(showScreen.findViewById(R.id.seasons_list), title)
        // The tap only records the intent under Robolectric; building SeasonActivity from it keeps
        // the extras that the show screen really sends.
        return Robolectric.buildActivity(SeasonActivity::class.java, shadowOf(showScreen).nextStartedActivity).setup().get()
    }

    /** The episodes list's row that shows the episode's number. */
    private fun SeasonActivity.episode(number: String): View? =
        findViewById<RecyclerView>(R.id.episodes_list).let { list -> (0 until list.childCount).map { list.getChildAt(it) }.firstOrNull { findText(it, number) != null } }

    /**
     * False when the row is not found as well as when the view is hidden.
     */
    private fun SeasonActivity.shown(number: String, id: Int) = episode(number)?.findViewById<View>(id)?.visibility == View.VISIBLE

    private fun progress(showId: Int) = runBlocking {
        // The access token is taken from the remote repository, so the call needs a signed-in
        // user; the cast fails the test if the response is not a ShowWatchedProgress.
        TraktClientHolder.service.fetchShowWatchedProgress(MovieKey(showId), ServiceLocator.remoteRepository.getAccessToken()!!, false) as ShowWatchedProgress
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun theSeasonShowsItsPicturesEpisodesOverviewAndComments() {
        val season = open(11, "Season 1")
        val backdrop = season.findViewById<ImageView>(R.id.season_backdrop)
        // Expected colour derived from the image file name: masking the hash with 0x7f7f7f and
        // setting 0x404040 leaves each channel between 0x40 and 0x7f, and 0xff000000 makes it
        // opaque.
        val colour = "season-1-thumb.png".hashCode() and 0x7f7f7f or 0x404040 or 0xff000000.toInt()
        idleUntil { (backdrop.drawable as? BitmapDrawable)?.bitmap?.getPixel(0, 0) == colour && season.episode("1x03") != null }
        // Compares lists of booleans, so a failure shows which of the three episodes is missing.
        assertEquals(listOf("1x01", "1x02", "1x03").map { true }, listOf("1x01", "1x02", "1x03").map { season.episode(it) != null })

        tapRow(season.findViewById(R.id.season_tabs), "About")
        idleUntil { findText(season.window.decorView, "The valley town wakes to find its bell gone.") != null }
        tapRow(season.findViewById(R.id.season_tabs), "Comments")
        // The Comments tab title carries the count, read once the comments have loaded.
        idleUntil { findText(season.findViewById(R.id.season_tabs), "Comments (1)") != null }
        assertTrue(findText(season.findViewById(R.id.season_tabs), "Comments (1)") != null)

        val other = open(12, "Season 1")
        idleUntil { other.episode("1x04") != null }
        // The row's click starts EpisodeActivity with the episode as a serializable extra.
        other.episode("1x04")!!.performClick()
        val started = shadowOf(other).nextStartedActivity
        assertEquals(EpisodeActivity::class.java.name, started.component!!.className)
        assertEquals(4, (started.getSerializableExtra("episode") as Episode).number)
    }

    @Test
    fun anEpisodeMarkedSeenAtADateAndThenUnseenReadsBackFromTrakt() {
        signInAsSam()
        val season = open(11, "Season 1")
        // The unseen indicator appears only after the episode states load, so the click waits for
        // it.
        idleUntil { season.shown("1x02", R.id.item_episode_unseen_indicator) }
        season.episode("1x02")!!.findViewById<View>(R.id.item_episode_unseen_indicator).performClick()
        // Marking seen asks for a watch date, which confirmWatchDate accepts.
        confirmWatchDate(season.supportFragmentManager)
        idleUntil { season.shown("1x02", R.id.item_episode_seen_indicator) }
        // Only episode 2 is marked; episode 1 of the same season stays not seen on Trakt.
        assertEquals(SeenStatus.SEEN, progress(11).getWatchState(1, 2))
        assertEquals(SeenStatus.NOT_SEEN, progress(11).getWatchState(1, 1))

        // Unmarking asks for confirmation in a platform AlertDialog, answered with its positive
        // button.
        season.episode("1x02")!!.findViewById<View>(R.id.item_episode_seen_indicator).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idleUntil { season.shown("1x02", R.id.item_episode_unseen_indicator) }
        assertEquals(SeenStatus.NOT_SEEN, progress(11).getWatchState(1, 2))
    }

    @Test
    fun anEpisodeGoesOnTheWatchlistAndOffAndTraktKeepsIt() {
        signInAsSam()
        val season = open(12, "Season 1")
        // The add button shows only once the episode's watchlist state has loaded.
        idleUntil { season.shown("1x03", R.id.item_episode_add_button) }
        // Each call re-reads the episodes on the collection list as (season, number) pairs.
        val onTrakt = { runBlocking { (ServiceLocator.syncManager.fetchCollectionList() as Result.Success).result.filterIsInstance<Episode>().map { it.season to it.number } } }
        season.episode("1x03")!!.findViewById<View>(R.id.item_episode_add_button).performClick()
        idleUntil { onTrakt() == listOf(1 to 3) }
        // After the add, the row swaps its add button for a remove button.
        assertTrue(season.shown("1x03", R.id.item_episode_remove_button))

        season.episode("1x03")!!.findViewById<View>(R.id.item_episode_remove_button).performClick()
        idleUntil { onTrakt().isEmpty() }
        assertTrue(season.shown("1x03", R.id.item_episode_add_button))
        assertFalse(season.shown("1x03", R.id.item_episode_remove_button))
    }

    /** The episode's screen as its row on the season's screen opens it. */
    private fun openEpisode(showId: Int, number: String): EpisodeActivity {
        val season = open(showId, "Season 1")
        idleUntil { season.episode(number) != null }
        season.episode(number)!!.performClick()
        // As in open, the activity is built from the intent the row's click recorded.
        return Robolectric.buildActivity(EpisodeActivity::class.java, shadowOf(season).nextStartedActivity).setup().get()
    }

    private fun EpisodeActivity.button(id: Int) = findViewById<android.widget.Button>(id)

    /** Whether the episode's seen and watchlist states came from Trakt: until then its buttons show their defaults and do nothing. */
    private fun EpisodeActivity.loaded() = ViewModelProvider(this)[ShowDetailViewModel::class.java].let { it.getSeenResults().value is Result.Success && it.getWatchlistResults().value is Result.Success }

    @Test
    fun theEpisodeShowsItsStillOverviewOmdbScoresAndComments() {
        val episode = openEpisode(11, "1x02")
        // Waits for both the score text and the still image, which load separately.
        idleUntil { findText(episode.window.decorView, "7.9") != null && episode.findViewById<ImageView>(R.id.episode_still).drawable != null }
        // The title reads show, season-by-episode code and episode title.
        assertEquals("Quiet Valley 1x02: Episode 2", findText(episode.window.decorView, "Quiet Valley 1x02: Episode 2")!!.text.toString())
        assertTrue(findText(episode.window.decorView, "2.3k ratings") != null)
        tapRow(episode.findViewById(R.id.episode_tabs), "Comments")
        idleUntil { findText(episode.findViewById(R.id.episode_tabs), "Comments (1)") != null && findText(episode.window.decorView, "Alex Kim") != null }
        assertTrue(findText(episode.window.decorView, "Alex Kim") != null)

        val other = openEpisode(12, "1x01")
        // The second show's episode is checked for its Trakt overview and vote count once a "—"
        // text is shown.
        idleUntil { findText(other.window.decorView, "—") != null }
        assertTrue(findText(other.window.decorView, "Night Market 1x01: Opening Night") != null)
        assertTrue("the episode's overview from Trakt", findText(other.window.decorView, "The stalls light up for the first time.") != null)
        assertTrue("its votes on Trakt", findText(other.window.decorView, "412 ratings") != null)
    }

    @Test
    fun anEpisodeMarkedSeenAtADateThenUnseenOnItsScreenReadsBackFromTrakt() {
        signInAsSam()
        val episode = openEpisode(12, "1x02")
        // Before loaded() holds, the button shows its default label and ignores clicks, so the
        // wait needs both conditions.
        idleUntil { episode.loaded() && episode.button(R.id.episode_seen_button).text == "Seen it" }
        episode.button(R.id.episode_seen_button).performClick()
        idleUntil { episode.supportFragmentManager.fragments.any { it is EpisodeSeenDialog } }
        // The seen button opens EpisodeSeenDialog, whose "Seen it" option leads on to the
        // watch-date dialog.
        tapRow(episode.supportFragmentManager.fragments.filterIsInstance<EpisodeSeenDialog>().single().requireView(), "Seen it")
        confirmWatchDate(episode.supportFragmentManager)
        // Trakt is polled first and the label checked after it, so the assertion follows the
        // server state.
        idleUntil { progress(12).getWatchState(1, 2) == SeenStatus.SEEN }
        assertEquals("Unsee", episode.button(R.id.episode_seen_button).text)

        episode.button(R.id.episode_seen_button).performClick()
        idleUntil { episode.supportFragmentManager.fragments.any { it is EpisodeSeenDialog } }
        // Unseeing goes through the same dialog, but no date is asked.
        tapRow(episode.supportFragmentManager.fragments.filterIsInstance<EpisodeSeenDialog>().single().requireView(), "Unsee")
        idleUntil { progress(12).getWatchState(1, 2) == SeenStatus.NOT_SEEN }
        idleUntil { episode.button(R.id.episode_seen_button).text == "Seen it" }
        assertEquals("Seen it", episode.button(R.id.episode_seen_button).text)
    }

    @Test
    fun anEpisodeOnTheWatchlistAndItsRatingReadBackFromTrakt() {
        // Opened signed out first: the ratings' signed-out state reaches the screen without ending the later loads.
        signOut()
        val signedOut = openEpisode(11, "1x01")
        // The signed-out screen reaches "Rate" before the user signs in for the second screen.
        idleUntil { signedOut.button(R.id.episode_rate_button).text == "Rate" }
        signInAsSam()
        val episode = openEpisode(11, "1x01")
        idleUntil { episode.loaded() && episode.button(R.id.episode_watchlist_button).text == "Add to watchlist" }
        episode.button(R.id.episode_watchlist_button).performClick()
        val onTrakt = { runBlocking { (ServiceLocator.syncManager.fetchCollectionList() as Result.Success).result.filterIsInstance<Episode>().map { it.traktId.id } } }
        // The collection list holds just this episode, by its Trakt id.
        idleUntil { onTrakt() == listOf(1111) }

        episode.button(R.id.episode_rate_button).performClick()
        val rating = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        // The rating dialog is an AppCompat AlertDialog; setting the bar to 8 and pressing
        // positive submits that value.
        rating.findViewById<com.iarcuschin.simpleratingbar.SimpleRatingBar>(R.id.rating_bar)!!.rating = 8f
        rating.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idleUntil { episode.button(R.id.episode_rate_button).text == "Rated 8" }
        // Reads the ratings straight from the Trakt service with the signed-in user's bearer
        // token, bypassing the app's caches.
        val ratings = runBlocking { TraktClientHolder.service.service.getRatingsTree("episodes", "Bearer token-for-sam") }
        // Each rating is reduced to the pair (episode's Trakt id, rating).
        assertEquals(listOf(1111 to 8), ratings.map { it["episode"]["ids"]["trakt"].asInt() to it["rating"].asInt() })

        // A fresh screen loads the rating and watchlist state from Trakt rather than from the
        // first screen.
        val again = openEpisode(11, "1x01")
        idleUntil { again.button(R.id.episode_rate_button).text == "Rated 8" && again.button(R.id.episode_watchlist_button).text == "Remove from watchlist" }
        assertEquals("Rated 8", again.button(R.id.episode_rate_button).text)
        again.button(R.id.episode_watchlist_button).performClick()
        idleUntil { onTrakt().isEmpty() }
    }
}
