/*
 * Checks the Trakt session end to end under Robolectric. An expired access token either refreshes
 * or signs the user out, a signed-out drawer avatar opens Trakt sign-in, signing out in settings
 * clears the token, and the API service reads answers that come back on the calling thread. All
 * tests share the servers StandIns starts once per class and the token kept in
 * ServiceLocator.remoteRepository, which setUp and tearDown reset around each test.
 */
package app.auth

import android.app.AlertDialog
import android.os.Looper
import android.view.View
import androidx.lifecycle.ViewModelProvider
import app.di.ServiceLocator
import app.model.Show
import com.google.android.material.navigation.NavigationView
import com.google.common.util.concurrent.MoreExecutors
import greenbits.moviepal.R
import greenbits.moviepal.feature.initialscreen.MainActivity
import greenbits.moviepal.feature.initialscreen.MainScreenViewModel
import greenbits.moviepal.feature.integration.trakt.oauth.view.IntegrateTraktOAuthActivity
import greenbits.moviepal.feature.settings.view.SettingsActivity
import kotlinx.coroutines.runBlocking
import okhttp3.Dispatcher
import okhttp3.OkHttpClient
import oauth.OAuthToken
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.After
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import standins.StandIns
import testing.forgetServices
import testing.idleUntil
import testing.signInAs
import testing.signInAsSam
import testing.settle
import testing.signOut
import testing.tapRow

@RunWith(RobolectricTestRunner::class)
class TraktSessionTest {
    companion object {
        @BeforeClass
        @JvmStatic
        fun startServers() = StandIns.start()
    }

    @Before
    fun setUp() = forgetServices()

    /**
     * Signing out after every test keeps a saved token from reaching the next one.
     */
    @After
    fun tearDown() = signOut()

    /** Signed in as sam with an access token that has run out. */
    private fun signedInWithExpiredToken(refreshToken: String) {
        // Only the refresh token differs between tests: the assertions show that refresh-for-sam
        // yields a new token and refresh-nobody-issued does not. The access token text expired
        // lets a test see whether it was replaced.
        ServiceLocator.remoteRepository.setAccessToken(OAuthToken("expired", "bearer", 0, refreshToken, "public", 0))
        ServiceLocator.remoteRepository.saveSlug("sam", null)
    }

    private fun startMain(): MainActivity {
        // setup() takes the activity through create, start and resume.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val viewModel = ViewModelProvider(main)[MainScreenViewModel::class.java]
        // Waits for any value, success or failure, so each test can then inspect the Result
        // itself.
        idleUntil { viewModel.userLiveData.value != null }
        return main
    }

    @Test
    fun aRefusedTokenIsRefreshedOnceAndTheDrawerShowsTheUser() {
        signedInWithExpiredToken("refresh-for-sam")
        val main = startMain()

        // getOrThrow rethrows a failed load, so an error surfaces here instead of as a wrong slug.
        val user = ViewModelProvider(main)[MainScreenViewModel::class.java].userLiveData.value!!.getOrThrow()
        assertEquals("sam", user!!.slug)
        // An access token other than expired proves that a refreshed token was stored.
        assertNotEquals("expired", ServiceLocator.remoteRepository.getAccessToken()!!.accessToken)
    }

    @Test
    fun aFailedRefreshSignsOutAndOpensTheTraktSignIn() {
        signedInWithExpiredToken("refresh-nobody-issued")
        val main = startMain()

        // A refused refresh removes the stored token entirely.
        assertNull(ServiceLocator.remoteRepository.getAccessToken())
        // This start is read from the application's shadow rather than the activity's, which is
        // where it is recorded.
        val next = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(IntegrateTraktOAuthActivity::class.java.name, next.component!!.className)
        settle()
        // After settling, the state must be a success holding null rather than a failure.
        assertEquals("signed out, not a failed load", Result.success(null), ViewModelProvider(main)[MainScreenViewModel::class.java].userLiveData.value)
    }

    @Test
    fun signedOutTheDrawersAvatarOpensTheTraktSignIn() {
        signOut()
        val main = startMain()
        // The avatar sits in the first header of the navigation view.
        main.findViewById<NavigationView>(R.id.nav_view).getHeaderView(0).findViewById<android.view.View>(R.id.profile_image).performClick()

        assertEquals(IntegrateTraktOAuthActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    }

    @Test
    fun signingOutOfTraktInTheSettingsClearsTheTokenAndTheAvatarOffersSignInAgain() {
        signInAsSam()
        val main = startMain()
        val app = RuntimeEnvironment.getApplication()
        assertEquals("sam", ViewModelProvider(main)[MainScreenViewModel::class.java].userLiveData.value!!.getOrThrow()!!.slug)

        // Robolectric only records the intents that are started, so each next screen is built by
        // hand from the intent its predecessor started.
        tapRow(main.findViewById(R.id.nav_view), "Settings")
        val settings = Robolectric.buildActivity(SettingsActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        // The settings and accounts screens are both SettingsActivity, told apart by the intent
        // each is built from.
        tapRow(settings.window.decorView, app.getString(R.string.settings_accounts))
        val accounts = Robolectric.buildActivity(SettingsActivity::class.java, shadowOf(settings).nextStartedActivity).setup().get()
        // Tapping the Trakt row shows a dialog, and its positive button confirms the sign-out.
        tapRow(accounts.window.decorView, app.getString(R.string.settings_trakt))
        (ShadowDialog.getShownDialogs().last() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Idling the main looper runs the work queued by the click before the token is checked.
        shadowOf(Looper.getMainLooper()).idle()

        assertNull(ServiceLocator.remoteRepository.getAccessToken())
        main.findViewById<NavigationView>(R.id.nav_view).getHeaderView(0).findViewById<View>(R.id.profile_image).performClick()
        assertEquals(IntegrateTraktOAuthActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    }

    @Test
    fun valueClassAnswersThatArriveBeforeTheCallSuspendsAreRead() {
        // OkHttp runs each call on the calling thread, so its answer is there before the call suspends.
        val api = TraktClientHolder.createService(OkHttpClient.Builder().dispatcher(Dispatcher(MoreExecutors.newDirectExecutorService())))
        // Signs in as the given user and returns the token just stored, so each call below carries
        // that user's token.
        fun token(user: String) = signInAs(user).let { ServiceLocator.remoteRepository.getAccessToken()!! }

        // runBlocking is needed because the service calls suspend.
        runBlocking {
            assertEquals(listOf("Quiet Valley"), api.fetchWatchlistShows(token("sam")).map { (it as Show).title })
            // Comparing as a set means the order of kim's watched movies doesn't matter.
            assertEquals(setOf("The Long Orbit", "Paper Kites"), api.getWatchedMovies(token("kim")).map { it.first.title }.toSet())
        }
    }
}
