/*
 * Exercises the Trakt OAuth screen. signInWith() opens IntegrateTraktOAuthActivity and checks that
 * its WebView loaded the authorize URL. It then hands the WebViewClient a redirect to REDIRECT_URI
 * carrying a code and waits for the activity to finish. The tests then read the result code, the
 * latest toast, and the token and slug in ServiceLocator.remoteRepository, for an accepted code
 * and for a refused one.
 */
package greenbits.moviepal.feature.integration.trakt.oauth.view

import android.app.Activity
import android.net.Uri
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import app.di.ServiceLocator
import greenbits.moviepal.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import standins.StandIns
import testing.idleUntil
import org.junit.After
import testing.signOut

@RunWith(RobolectricTestRunner::class)
class IntegrateTraktOAuthActivityTest {

    companion object {
        @BeforeClass
        @JvmStatic
        fun startServers() = StandIns.start()
    }

    @After
    fun tearDown() = signOut()

    /** Opens the sign-in page and lets Trakt send the browser back with the code. */
    private fun signInWith(code: String): Activity {
        val activity = Robolectric.buildActivity(IntegrateTraktOAuthActivity::class.java).setup().get()
        // The WebView is expected to be the first child of the content view.
        val webView = activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as WebView
        assertTrue(shadowOf(webView).lastLoadedUrl.contains("oauth/authorize"))
        val redirect = Uri.parse("${IntegrateTraktOAuthActivity.REDIRECT_URI}?code=$code")
        // When shouldOverrideUrlLoading returns true, the client handles the URL itself and the
        // WebView does not load it.
        assertTrue(shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, object : WebResourceRequest {
            override fun getUrl() = redirect
            override fun isForMainFrame() = true
            override fun isRedirect() = true
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }))
        // The activity is expected to finish in both outcomes, whether the code is accepted or
        // refused.
        idleUntil { activity.isFinishing }
        assertTrue(activity.isFinishing)
        return activity
    }

    @Test
    fun signingInStoresTheTokenAndTheUsersSlug() {
        val activity = signInWith("code-for-sam")

        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertNotNull(ServiceLocator.remoteRepository.getAccessToken())
        assertEquals("sam", ServiceLocator.remoteRepository.getSlug())
    }

    @Test
    fun aRefusedCodeSaysSoAndLeavesTheAppSignedOut() {
        signInWith("code-nobody-issued")

        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.trakt_sign_in_failed), ShadowToast.getTextOfLatestToast())
        assertNull(ServiceLocator.remoteRepository.getAccessToken())
    }
}
