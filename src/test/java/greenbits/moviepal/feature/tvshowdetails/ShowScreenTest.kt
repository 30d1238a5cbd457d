/*
 * Robolectric tests of a show's screen, run against servers started once for the class. open
 * builds ShowActivity with a show fetched through the app's Trakt client, passed as the same
 * "show" extra a launch sends. Tests wait with idleUntil for asynchronous loads, then assert on
 * texts, on the intents the screen starts and on Trakt's stored state. Writes are checked two
 * ways: by reopening the screen, and by reading Trakt through the sync manager, through the
 * watched progress or through watchedAt's direct HTTP call. Timestamps are compared against picked
 * and offered.
 */
package greenbits.moviepal.feature.tvshowdetails

import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.ImageView
import android.widget.Button
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import app.lorlavo.support.Result
import app.showdetail2.ShowDetailViewModel
import androidx.recyclerview.widget.RecyclerView
import app.auth.TraktClientHolder
import app.model.Episode
import app.model.Show
import app.model.WatchlistStatus
import greenbits.moviepal.R
import greenbits.moviepal.feature.tvshowdetails.episode.episode.view.EpisodeActivity
import greenbits.moviepal.feature.tvshowdetails.season.season.view.SeasonActivity
import greenbits.moviepal.feature.tvshowdetails.tvshow.view.MarkSeenDialogFragment
import greenbits.moviepal.feature.tvshowdetails.tvshow.view.ShowActivity
import greenbits.moviepal.ui.util.ImageActivity
import kotlinx.coroutines.runBlocking
import app.di.ServiceLocator
import app.model.ShowWatchedProgress
import com.fasterxml.jackson.databind.ObjectMapper
import java.net.URL
import java.time.Instant
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneId
import movies.id.MovieKey
import movies.id.ShowKey
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import standins.StandIns
import testing.findText
import testing.confirmWatchDate
import testing.idleUntil
import testing.signInAsSam
import testing.signOut
import testing.tapRow

@RunWith(RobolectricTestRunner::class)
class ShowScreenTest {
    companion object {
        @BeforeClass
        @JvmStatic
        fun startServers() = StandIns.start()
    }

    @After
    fun tearDown() = signOut()

    /** The show's screen as Home opens it, with the show the app's Trakt client reads. */
    private fun open(traktId: Int): ShowActivity {
        val show = runBlocking { TraktClientHolder.service.getShow(ShowKey(traktId)) }
        val intent = Intent(RuntimeEnvironment.getApplication(), ShowActivity::class.java).putExtra("show", show)
        // setup() runs the activity through create, start and resume, so its loads begin at once.
        return Robolectric.buildActivity(ShowActivity::class.java, intent).setup().get()
    }

    /**
     * Searches the whole window, including tabs and pages not currently in front.
     */
    private fun ShowActivity.shows(text: String) = findText(window.decorView, text) != null

    /**
     * Switches to the Seasons tab by tapping its title.
     */
    private fun ShowActivity.seasonsPage() = tapRow(findViewById(R.id.tabs), "Seasons")

    @Test
    fun theOverviewShowsOmdbScoresSimilarShowsAndOpensNetflix() {
        val show = open(11)
        // Waits for the vote count and for a similar show's title, which arrive from separate
        // sources.
        idleUntil { show.shows("4.2k Votes") && show.shows("Night Market") }
        assertNotNull(findText(show.window.decorView, "8.6"))
        // The runtime is shown in minutes followed by an apostrophe.
        assertEquals("45'", show.findViewById<TextView>(R.id.runtime).text.toString())
        show.findViewById<View>(R.id.open_in_netflix).performClick()
        // The Netflix link is a search on the title, URL-encoded, so spaces become "+".
        assertEquals("https://www.netflix.com/search?q=Quiet+Valley", shadowOf(show).nextStartedActivity.dataString)
    }

    @Test
    fun theBackdropOpensOnTheWholeScreen() {
        val show = open(12)
        val backdrop = show.findViewById<View>(R.id.show_backdrop)
        // The backdrop has no click listener at first; the test waits until one is set.
        idleUntil { backdrop.hasOnClickListeners() }
        backdrop.performClick()
        val started = shadowOf(show).nextStartedActivity
        assertEquals(ImageActivity::class.java.name, started.component!!.className)
        // The full-screen viewer receives the backdrop's address in its "url" extra.
        assertTrue(started.getStringExtra("url")!!.endsWith("/shows-202-backdrop.png"))
    }

    @Test
    fun addingAShowToTheWatchlistReadsBackFromTrakt() {
        signInAsSam()
        val show = open(12)
        val button = show.findViewById<Button>(R.id.show_watchlist_button)
        // The watchlist button keeps its default label until this trigger holds Result.Success, so
        // the wait avoids reading too early.
        val status = ViewModelProvider(show)[ShowDetailViewModel::class.java].watchlistRefreshTrigger
        idleUntil { status.value is Result.Success }
        assertEquals("Add to watchlist", button.text)
        button.performClick()
        idleUntil { button.text == "Remove from watchlist" }

        // A second screen for the same show reads the watchlist state back from Trakt.
        val again = open(12)
        val read = again.findViewById<Button>(R.id.show_watchlist_button)
        idleUntil { read.text == "Remove from watchlist" }
        assertEquals("Remove from watchlist", read.text)
        read.performClick()
        val nightMarket = runBlocking { TraktClientHolder.service.getShow(ShowKey(12)) }!!
        // The sync manager's check takes the show itself and reports its watchlist status.
        val onTrakt = { runBlocking { ServiceLocator.syncManager.checkMovieInWatchlist(nightMarket) } }
        idleUntil { onTrakt() == Result.Success(WatchlistStatus.NOT_IN_WATCHLIST) }
        assertEquals(Result.Success(WatchlistStatus.NOT_IN_WATCHLIST), onTrakt())
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun theGuideShowsTheUsersNextEpisodeAndTheLastAiredOneAndOpensThem() {
        signInAsSam()
        val show = open(11)
        tapRow(show.findViewById(R.id.tabs), "Guide")
        val mine = show.findViewById<View>(R.id.my_next_episode_block)
        val last = show.findViewById<View>(R.id.last_episode_block)
        // Waits until the user's next episode (1x01, nothing watched yet) and the last aired one
        // (2x02) both show their codes and titles.
        idleUntil { findText(mine, "1x01") != null && findText(last, "2x02") != null && findText(mine, "Episode 1") != null && findText(last, "Episode 2") != null }
        // The genres view sits in the parent of the user's next-episode block.
        assertEquals("Drama, Mystery", (mine.parent as View).findViewById<TextView>(R.id.genres).text.toString())
        assertNotNull(findText(last, "Episode 2"))
        val next = show.findViewById<View>(R.id.next_episode_block)
        // The coming episode loads separately from the other two blocks.
        idleUntil { findText(next, "The Bell Returns") != null }
        assertNotNull("the coming episode from Trakt's next_episode", findText(next, "3x01"))
        val still = last.findViewById<ImageView>(R.id.episode_image)
        // Same derivation as the season backdrop: each channel of the hash is kept between 0x40
        // and 0x7f, with full alpha.
        val colour = "shows-201-2x2-still.png".hashCode() and 0x7f7f7f or 0x404040 or 0xff000000.toInt()
        idleUntil { (still.drawable as? BitmapDrawable)?.bitmap?.getPixel(0, 0) == colour }
        assertEquals("the last aired episode's still from the image host", colour, (still.drawable as BitmapDrawable).bitmap.getPixel(0, 0))

        // Tapping the user's next episode's image opens that episode, number 1.
        mine.findViewById<View>(R.id.episode_image).performClick()
        val started = shadowOf(show).nextStartedActivity
        assertEquals(EpisodeActivity::class.java.name, started.component!!.className)
        assertEquals(1, (started.getSerializableExtra("episode") as Episode).number)
    }

    /** The row of the seasons list that shows the season's title. */
    private fun ShowActivity.season(title: String): View =
        findViewById<RecyclerView>(R.id.seasons_list).let { list -> (0 until list.childCount).map { list.getChildAt(it) }.first { findText(it, title) != null } }

    /** When Trakt holds that sam watched each episode of the show, by season (null for one not watched). */
    private fun watchedAt(showId: Int): Map<Int, List<Instant?>> {
        // Builds the progress URL from the trakt.url system property and sends the signed-in
        // user's bearer token.
        val progress = URL(System.getProperty("trakt.url") + "shows/$showId/progress/watched").openConnection().apply { setRequestProperty("Authorization", "Bearer token-for-sam") }
        // Maps each season number to its episodes' last_watched_at values in order; textValue
        // gives null when the field is missing, so an unwatched episode maps to null.
        return ObjectMapper().readTree(progress.getInputStream()).path("seasons").associate { season ->
            season.path("number").asInt() to season.path("episodes").map { episode -> episode.path("last_watched_at").textValue()?.let { OffsetDateTime.parse(it).toInstant() } }
        }
    }

    /** The day picked in the watch-date dialog, and when that is at the dialog's time of ten in the evening. */
    private val picked = LocalDate.of(2024, 3, 5)
    /**
     * Ten in the evening of the picked day in the system zone, as an Instant, so it compares
     * directly with what watchedAt parses.
     */
    private val offered = picked.atTime(22, 0).atZone(ZoneId.systemDefault()).toInstant()

    @Test
    fun markingASeasonSeenAtADateReadsBackFromTrakt() {
        signInAsSam()
        val show = open(11)
        show.seasonsPage()
        // Before the write, no season has any seen episodes.
        idleUntil { findText(show.window.decorView, "0 of 2 episodes seen") != null }
        show.season("Season 2").findViewById<View>(R.id.watch_button).performClick()
        // The watch date is confirmed with the picked day, so every episode should carry offered.
        confirmWatchDate(show.supportFragmentManager, picked)
        idleUntil { findText(show.season("Season 2"), "100%") != null }
        assertNotNull("the other season stays unseen", findText(show.season("Season 1"), "0%"))
        // Season 1's three episodes stay null, and Season 2's two carry offered.
        assertEquals(mapOf(1 to listOf(null, null, null), 2 to listOf(offered, offered)), watchedAt(11))

        // A fresh screen reads the season's progress back from Trakt.
        val again = open(11)
        again.seasonsPage()
        idleUntil { findText(again.window.decorView, "2 of 2 episodes seen") != null }
        assertEquals("100%", findText(again.season("Season 2"), "100%")!!.text.toString())
    }

    @Test
    fun aSeasonOpensItsScreen() {
        val show = open(12)
        show.seasonsPage()
        idleUntil { findText(show.window.decorView, "Season 1") != null }
        show.season("Season 1").performClick()
        val started = shadowOf(show).nextStartedActivity
        assertEquals(SeasonActivity::class.java.name, started.component!!.className)
        // The season screen receives the show as its "show" extra.
        assertEquals("Night Market", (started.getSerializableExtra("show") as Show).title)
    }

    @Test
    fun theWholeShowMarkedSeenAtADateThenUnseenReadsBackFromTrakt() {
        signInAsSam()
        val show = open(12)
        val seen = show.findViewById<Button>(R.id.show_seen_button)
        // The seen button's label is meaningful only once this trigger holds Result.Success.
        idleUntil { ViewModelProvider(show)[ShowDetailViewModel::class.java].refreshTrigger.value is Result.Success }
        seen.performClick()
        idleUntil { show.supportFragmentManager.fragments.any { it is MarkSeenDialogFragment } }
        // The mark-seen dialog's "rate later" button skips rating and goes on to the date dialog.
        show.supportFragmentManager.fragments.filterIsInstance<MarkSeenDialogFragment>().single().requireView().findViewById<View>(R.id.button_rate_later).performClick()
        confirmWatchDate(show.supportFragmentManager, picked)
        // Re-reads from Trakt how many of the show's episodes are completed.
        val completed = { runBlocking { (TraktClientHolder.service.fetchShowWatchedProgress(MovieKey(12), ServiceLocator.remoteRepository.getAccessToken()!!, false) as ShowWatchedProgress).numCompletedEpisodes } }
        // Four is every episode: watchedAt then lists four entries for season 1, all at offered.
        idleUntil { completed() == 4 && seen.text == "Unsee" }
        assertEquals("Unsee", seen.text)
        assertEquals(mapOf(1 to List(4) { offered }), watchedAt(12))

        seen.performClick()
        idleUntil { show.supportFragmentManager.fragments.any { it is MarkSeenDialogFragment } }
        // The same dialog offers unmarking; no date is asked, and the count returns to 0.
        show.supportFragmentManager.fragments.filterIsInstance<MarkSeenDialogFragment>().single().requireView().findViewById<View>(R.id.button_mark_as_unseen).performClick()
        idleUntil { completed() == 0 && seen.text == "Seen it" }
        assertEquals("Seen it", seen.text)
    }
}
