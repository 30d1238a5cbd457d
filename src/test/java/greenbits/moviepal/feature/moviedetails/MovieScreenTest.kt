/*
 * Opens movie and person screens through the shared testing helpers and checks what they show and
 * what they write to Trakt. Most tests wait with idleUntil for a label that the loaded screen
 * shows, click a button, and wait for the label to change. They then open the same movie again
 * with openMovie and expect the new label there too. Tests that need an account call the sign-in
 * helper first, and @After signs out.
 */
package greenbits.moviepal.feature.moviedetails

import android.app.AlertDialog
import android.graphics.drawable.BitmapDrawable
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import app.countries.CountriesFragment
import app.model.TitleDetails
import com.iarcuschin.simpleratingbar.SimpleRatingBar
import greenbits.moviepal.R
import greenbits.moviepal.feature.integration.trakt.oauth.view.IntegrateTraktOAuthActivity
import greenbits.moviepal.feature.moviedetails.movie.view.MovieActivity
import greenbits.moviepal.feature.person_details.view.PersonDetailsActivity
import movie.watchproviders.MovieWatchSheet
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
import org.robolectric.shadows.ShadowDialog
import standins.StandIns
import testing.findText
import testing.confirmWatchDate
import testing.idleUntil
import testing.openMovie
import testing.signInAsSam
import testing.signOut
import testing.tapRow

@RunWith(RobolectricTestRunner::class)
class MovieScreenTest {
    companion object {
        @BeforeClass
        @JvmStatic
        fun startServers() = StandIns.start()
    }

    @After
    fun tearDown() = signOut()


    private fun MovieActivity.button(id: Int) = findViewById<Button>(id)

    /**
     * True when findText finds a view showing this text anywhere under the window's decor view.
     */
    private fun MovieActivity.shows(text: String): Boolean = findText(window.decorView, text) != null

    @Test
    fun theOverviewShowsOmdbScoresAndWhatFriendsDidWithTheMovie() {
        signInAsSam()
        val movie = openMovie(1)
        // Waiting on both labels means the scores and the friends' section have loaded before the
        // assertions run.
        idleUntil { movie.shows("12.3k Votes") && movie.shows("Watchlist") }
        assertNotNull(findText(movie.window.decorView, "88%"))
        assertNotNull(findText(movie.window.decorView, "Alex\nKim"))
        assertNotNull(findText(movie.window.decorView, "Watchlist"))
        assertEquals("Harbour Lights", movie.findViewById<TextView>(R.id.movie_title).text.toString())
    }

    /**
     * Native graphics mode gives bitmaps real pixel data, which the photo colour check below
     * needs.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun aCastMemberOpensTheirScreenAndACreditOpensItsMovie() {
        val movie = openMovie(1)
        idleUntil { movie.shows("Theo Park") }
        tapRow(movie.findViewById(R.id.actorsList), "Theo Park")
        val person = Robolectric.buildActivity(PersonDetailsActivity::class.java, shadowOf(movie).nextStartedActivity).setup().get()
        val photo = person.findViewById<ImageView>(R.id.person_photo)
        // Keeps the low seven bits of each colour channel of the file name's hash, then sets bit
        // 0x40 in each channel and a fully opaque alpha. Every channel therefore ends up between
        // 0x40 and 0x7f.
        val colour = "people-4002-profile.png".hashCode() and 0x7f7f7f or 0x404040 or 0xff000000.toInt()
        // The photo is judged by its top-left pixel. The as? cast keeps the wait going while the
        // drawable is not yet a bitmap.
        idleUntil { (photo.drawable as? BitmapDrawable)?.bitmap?.getPixel(0, 0) == colour && findText(person.window.decorView, "The Long Orbit") != null }
        assertEquals(colour, (photo.drawable as BitmapDrawable).bitmap.getPixel(0, 0))

        (findText(person.window.decorView, "The Long Orbit")!!.parent as android.view.View).findViewById<ImageView>(R.id.poster).performClick()
        // This intent comes from clicking the poster in the row that holds the credit's title. It
        // carries the credit as a TitleDetails under "movie".
        val started = shadowOf(person).nextStartedActivity
        assertEquals("The Long Orbit", (started.getSerializableExtra("movie") as TitleDetails).title)
        val other = Robolectric.buildActivity(MovieActivity::class.java, started).setup().get()
        idleUntil { other.shows("54.0k Votes") }
        assertNotNull(findText(other.window.decorView, "93%"))
    }

    @Test
    fun markingSeenAtADateReadsBackFromTrakt() {
        signInAsSam()
        val movie = openMovie(3)
        // Waiting for "Seen it" ensures the screen has loaded its state before the click.
        idleUntil { movie.button(R.id.movie_seen_button).text == "Seen it" }
        movie.button(R.id.movie_seen_button).performClick()
        confirmWatchDate(movie.supportFragmentManager)
        // Both the new label and the hidden progress view are required before the movie is opened
        // again.
        idleUntil { movie.button(R.id.movie_seen_button).text == "Unsee" && movie.findViewById<android.view.View>(R.id.movie_progress).visibility == android.view.View.GONE }

        // A second screen for the same movie starts without any of the first screen's state.
        val again = openMovie(3)
        idleUntil { again.button(R.id.movie_seen_button).text == "Unsee" }
        assertEquals("Unsee", again.button(R.id.movie_seen_button).text)
    }

    @Test
    fun aRatingReadsBackFromTrakt() {
        signInAsSam()
        val movie = openMovie(2)
        movie.button(R.id.movie_rate_button).performClick()
        // The rating dialog is taken to be the most recently shown dialog.
        val dialog = ShadowDialog.getShownDialogs().last() as AlertDialog
        dialog.findViewById<SimpleRatingBar>(R.id.rating_bar).rating = 8f
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idleUntil { movie.button(R.id.movie_rate_button).text == "Rated 8" }

        val again = openMovie(2)
        idleUntil { again.button(R.id.movie_rate_button).text == "Rated 8" }
        assertEquals("Rated 8", again.button(R.id.movie_rate_button).text)
    }

    @Test
    fun addingToTheWatchlistReadsBackFromTrakt() {
        signInAsSam()
        val movie = openMovie(3)
        idleUntil { movie.button(R.id.movie_watchlist_button).text == "Add to watchlist" }
        movie.button(R.id.movie_watchlist_button).performClick()
        idleUntil { movie.button(R.id.movie_watchlist_button).text == "Remove from watchlist" }

        val again = openMovie(3)
        idleUntil { again.button(R.id.movie_watchlist_button).text == "Remove from watchlist" }
        assertEquals("Remove from watchlist", again.button(R.id.movie_watchlist_button).text)
        again.button(R.id.movie_watchlist_button).performClick()
        idleUntil { again.button(R.id.movie_watchlist_button).text == "Add to watchlist" }
        assertEquals("Add to watchlist", again.button(R.id.movie_watchlist_button).text)
    }

    @Test
    fun hidingAndRestoringAMovie() {
        signInAsSam()
        val movie = openMovie(1)
        idleUntil { movie.button(R.id.movie_hide_button).text == "Hide" }
        // The label toggles to Unhide and back on the same screen, without reopening it.
        movie.button(R.id.movie_hide_button).performClick()
        idleUntil { movie.button(R.id.movie_hide_button).text == "Unhide" }
        movie.button(R.id.movie_hide_button).performClick()
        idleUntil { movie.button(R.id.movie_hide_button).text == "Hide" }
        assertEquals("Hide", movie.button(R.id.movie_hide_button).text)
    }

    @Test
    fun whereToWatchListsTheStreamingProvidersOfTheCountry() {
        val movie = openMovie(1)
        movie.findViewById<Button>(R.id.movie_reminder_button).performClick()
        // The sheet is searched for among the child fragments of each top-level fragment, not in
        // the activity's own fragment manager.
        fun sheets() = movie.supportFragmentManager.fragments.flatMap { it.childFragmentManager.fragments }.filterIsInstance<MovieWatchSheet>()
        idleUntil { sheets().isNotEmpty() }
        val sheet = sheets().single()
        val streams = sheet.requireDialog().findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.stream_availability_list)
        val rents = sheet.requireDialog().findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.rent_availability_list)
        // Before any country is picked, one streaming row and one rental row are expected.
        idleUntil { streams.childCount == 1 && rents.childCount == 1 }
        assertEquals(1, rents.childCount)

        fun pick(country: String) {
            sheet.requireDialog().findViewById<android.view.View>(R.id.watch_providers_country).performClick()
            // singleOrNull together with as? lets the wait continue while the chooser is missing
            // or its dialog is not yet created.
            idleUntil { (sheet.childFragmentManager.fragments.singleOrNull() as? CountriesFragment)?.dialog != null }
            val countries = (sheet.childFragmentManager.fragments.single() as CountriesFragment).requireDialog().window!!.decorView
            idleUntil { findText(countries, country) != null }
            tapRow(countries, country)
        }
        // In Germany it streams but isn't rented; in France it is nowhere.
        pick("Germany")
        idleUntil { sheet.requireDialog().findViewById<android.view.View>(R.id.no_rent_available).visibility == android.view.View.VISIBLE }
        assertEquals(1, streams.childCount)
        pick("France")
        val none = sheet.requireDialog().findViewById<android.view.View>(R.id.no_stream_available)
        idleUntil { none.visibility == android.view.View.VISIBLE }
        assertEquals(0, streams.childCount)
    }

    @Test
    fun signedOutTheScreenAsksToConnectTrakt() {
        val movie = openMovie(1)
        // Waiting for the connect button means the signed-out state is on screen before the click.
        idleUntil { movie.findViewById<Button?>(R.id.traktConnectButton) != null }
        movie.button(R.id.movie_watchlist_button).performClick()
        // peekNextStartedActivity leaves the intent in place, so nextStartedActivity below still
        // returns it.
        idleUntil { shadowOf(movie).peekNextStartedActivity() != null }
        assertEquals(IntegrateTraktOAuthActivity::class.java.name, shadowOf(movie).nextStartedActivity.component!!.className)
    }
}
