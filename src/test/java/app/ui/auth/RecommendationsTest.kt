/*
 * Robolectric tests of the recommendations screen, opened through the drawer. The first test signs
 * in, waits for three titles, opens one from its row, hides it on the movie screen and checks that
 * a fresh recommendations screen no longer lists it. The second test, while signed out, checks
 * that the connect button starts the OAuth activity for a result, then signs in and checks the
 * presenter's session entry. Services are forgotten before each test and the user is signed out
 * after it.
 */
package app.ui.auth

import android.os.Bundle
import android.view.View
import app.di.ServiceLocator
import android.widget.Button
import greenbits.moviepal.R
import greenbits.moviepal.feature.integration.trakt.oauth.view.IntegrateTraktOAuthActivity
import greenbits.moviepal.feature.moviedetails.movie.view.MovieActivity
import greenbits.moviepal.feature.recommendations.recommendations.RecommendationsActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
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
import testing.settle
import testing.signInAs
import testing.signOut
import testing.tapRow

@RunWith(RobolectricTestRunner::class)
class RecommendationsTest {
    companion object {
        @BeforeClass
        @JvmStatic
        fun startServers() = StandIns.start()
    }

    @Before
    fun setUp() = forgetServices()

    @After
    fun tearDown() = signOut()

    private fun openRecommendations() = openFromDrawer("Recommendations", RecommendationsActivity::class.java)

    /**
     * True when any view under the activity's window shows the given text.
     */
    private fun RecommendationsActivity.shows(text: String) = findText(window.decorView, text) != null

    @Test
    fun theRecommendedMoviesShowAndOneIsDismissedFromItsScreen() {
        signInAs("sam")
        val recommendations = openRecommendations()
        idleUntil { recommendations.shows("Harbour Lights") && recommendations.shows("The Long Orbit") }
        assertNotNull(findText(recommendations.window.decorView, "Paper Kites"))

        tapRow(recommendations.window.decorView, "The Long Orbit")
        // Robolectric records started activities without launching them, so the intent from the
        // tapped row is taken from the shadow and its MovieActivity is built and set up by hand.
        val movie = Robolectric.buildActivity(MovieActivity::class.java, shadowOf(recommendations).nextStartedActivity).setup().get()
        val hide = movie.findViewById<Button>(R.id.movie_hide_button)
        idleUntil { hide.text == "Hide" }
        hide.performClick()
        idleUntil { hide.text == "Unhide" }

        val again = openRecommendations()
        idleUntil { again.shows("Harbour Lights") && again.shows("Paper Kites") }
        // An absence cannot be waited for with idleUntil, so settle() runs pending work before the
        // hidden title is checked to be missing.
        settle()
        assertNull(findText(again.window.decorView, "The Long Orbit"))
    }

    @Test
    fun withoutTraktTheScreenOffersToConnectIt() {
        val recommendations = openRecommendations()
        idleUntil { recommendations.findViewById<View>(R.id.integrate_with_trakt_button)?.visibility == View.VISIBLE }
        recommendations.findViewById<View>(R.id.integrate_with_trakt_button).performClick()
        assertEquals(IntegrateTraktOAuthActivity::class.java.name, shadowOf(recommendations).nextStartedActivityForResult.intent.component!!.className)

        // Once connected, the prompt gives way to the movies, and its presenter is let go.
        val prompt = recommendations.supportFragmentManager.fragments.first().childFragmentManager.findFragmentByTag("prompt_fragment")!!
        // Saving the prompt fragment's state into a fresh Bundle exposes the key under which its
        // presenter sits in the session store.
        val presenterId = Bundle().also { prompt.onSaveInstanceState(it) }.getString("PRESENTER_ID")!!
        signInAs("sam")
        idleUntil { recommendations.shows("Harbour Lights") }
        // A null lookup shows that the presenter's entry was removed from the session store once
        // the movies replaced the prompt.
        assertNull(ServiceLocator.sessionStore.get<Any>(presenterId))
    }
}
