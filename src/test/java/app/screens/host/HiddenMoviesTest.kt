/*
 * Checks the hidden-movies screen opened from the drawer: both of the signed-in user's hidden
 * movies show, and one is unhidden from its movie screen. The movie screen is built from the
 * intent the tapped row started, and the result is checked on the server through the app's own
 * Trakt client. Services are reset before the test and the user is signed out after.
 */
package app.screens.host

import android.widget.Button
import app.auth.TraktClientHolder
import app.di.ServiceLocator
import app.model.TitleDetails
import greenbits.moviepal.R
import greenbits.moviepal.feature.hiddenmovies.activity.view.HiddenMoviesActivity
import greenbits.moviepal.feature.moviedetails.movie.view.MovieActivity
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standins.StandIns
import testing.findText
import testing.forgetServices
import testing.idleUntil
import testing.openFromDrawer
import testing.signInAs
import testing.signOut
import testing.tapRow

@RunWith(RobolectricTestRunner::class)
class HiddenMoviesTest {
    companion object {
        @BeforeClass
        @JvmStatic
        fun startServers() = StandIns.start()
    }

    @Before
    fun setUp() = forgetServices()

    @After
    fun tearDown() = signOut()

    @Test
    fun theHiddenMoviesShowAndOneIsShownAgainFromItsScreen() {
        signInAs("kim")
        val hidden = openFromDrawer("Hidden movies", HiddenMoviesActivity::class.java)
        idleUntil { findText(hidden.window.decorView, "Paper Kites") != null && findText(hidden.window.decorView, "The Long Orbit") != null }
        assertNotNull(findText(hidden.window.decorView, "The Long Orbit"))

        tapRow(hidden.window.decorView, "Paper Kites")
        // The tap only records the intent; the movie screen is built from it to reach its hide
        // button.
        val movie = Robolectric.buildActivity(MovieActivity::class.java, shadowOf(hidden).nextStartedActivity).setup().get()
        val hide = movie.findViewById<Button>(R.id.movie_hide_button)
        // The label reads Unhide only once the screen knows the movie is hidden.
        idleUntil { hide.text == "Unhide" }
        hide.performClick()
        // Asks the server anew on each call and maps every item to its title; the !! fails the
        // test when no access token is stored.
        val hiddenOnTrakt = { runBlocking { TraktClientHolder.service.fetchAllPages(ServiceLocator.remoteRepository.getAccessToken()!!) }.map { (it as TitleDetails).title } }
        // Waiting on the label and on the server's count dropping from two to one keeps the check
        // from racing the unhide request.
        idleUntil { hide.text == "Hide" && hiddenOnTrakt().size == 1 }
        assertEquals(listOf("The Long Orbit"), hiddenOnTrakt())
    }
}
