/*
 * Opens Trakt and IMDb links through OpenMediaLinkActivity and checks which details screen each
 * link starts, and with what extras. The started helper opens a link and asks startedScreen for
 * the intent of the given screen class. When there is none, it fails with the link and the error
 * message that the link screen shows, so a failing case names its cause. The extras are read back
 * as the serialized model objects the screens receive.
 */
package app.trakt3

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.TextView
import app.model.Episode
import app.model.Season
import app.model.Show
import app.model.TitleDetails
import greenbits.moviepal.R
import greenbits.moviepal.feature.moviedetails.movie.view.MovieActivity
import greenbits.moviepal.feature.openmovielink.view.OpenMediaLinkActivity
import greenbits.moviepal.feature.tvshowdetails.episode.episode.view.EpisodeActivity
import greenbits.moviepal.feature.tvshowdetails.season.season.view.SeasonActivity
import greenbits.moviepal.feature.tvshowdetails.tvshow.view.ShowActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import standins.StandIns
import testing.idleUntil
import testing.openLink
import testing.startedScreen

@RunWith(RobolectricTestRunner::class)
class MediaLinkTest {
    companion object {
        @BeforeClass
        @JvmStatic
        fun startServers() = StandIns.start()
    }

    private fun open(link: String) = openLink(OpenMediaLinkActivity::class.java, link)

    private fun started(link: String, screen: Class<out Activity>): Intent {
        val opened = open(link)
        // A null from startedScreen means the link screen did not move on, and the error view's
        // text then becomes the failure message.
        return startedScreen(screen) ?: throw AssertionError("$link: " + opened.findViewById<TextView>(R.id.errorMessage).text)
    }

    @Test
    fun traktAndImdbLinksOpenTheScreensTheyName() {
        // The movie extra carries the details loaded for the link.
        assertEquals("Paper Kites", (started("https://trakt.tv/movies/paper-kites-2016", MovieActivity::class.java).getSerializableExtra("movie") as TitleDetails).title)
        val season = started("https://trakt.tv/shows/quiet-valley/seasons/2", SeasonActivity::class.java)
        // Season links pass both the show and the season, compared here as a title and number
        // pair.
        assertEquals("Quiet Valley" to 2, (season.getSerializableExtra("show") as Show).title to (season.getSerializableExtra("season") as Season).number)
        val episode = started("https://trakt.tv/shows/night-market/seasons/1/episodes/3", EpisodeActivity::class.java)
        assertEquals("Night Market" to 3, (episode.getSerializableExtra("show") as Show).title to (episode.getSerializableExtra("episode") as Episode).number)
        // IMDb ids: one of a show, one of an episode (the movie and show searches find nothing).
        assertEquals("Night Market", (started("https://www.imdb.com/title/tt0000202/", ShowActivity::class.java).getSerializableExtra("show") as Show).title)
        // This id comes on the mobile host with no trailing slash, while the one above used the
        // www host with a slash, so both forms resolve.
        val imdbEpisode = started("https://m.imdb.com/title/tt0001112", EpisodeActivity::class.java)
        assertEquals("Quiet Valley" to 2, (imdbEpisode.getSerializableExtra("show") as Show).title to (imdbEpisode.getSerializableExtra("episode") as Episode).number)
    }

    @Test
    fun aLinkToNothingKnownSaysSoAndAnUnreadableOneCloses() {
        val unknown = open("https://trakt.tv/movies/no-such-movie")
        val error = unknown.findViewById<TextView>(R.id.errorMessage)
        // An unknown movie does not fail at once; the error shows only after the lookup returns,
        // hence the wait.
        idleUntil { error.visibility == View.VISIBLE }
        assertEquals("This kind of Trakt link cannot be opened here", error.text.toString())

        val unreadable = open("https://trakt.tv/shows/quiet-valley/seasons/two/episodes/one")
        // A link whose season and episode parts are not numbers is refused with a toast without
        // any wait, and the screen finishes instead of showing an error.
        assertEquals("This link is not valid", ShadowToast.getTextOfLatestToast())
        assertTrue(unreadable.isFinishing)
    }
}
