package testing

import android.os.Looper
import app.di.ServiceLocator
import oauth.OAuthToken
import org.robolectric.Shadows.shadowOf

/** Signs the app in to Trakt as sam, with the access token the Trakt stand-in's data file issues. */
fun signInAsSam() {
    ServiceLocator.remoteRepository.setAccessToken(OAuthToken("token-for-sam", "bearer", 7776000, "", "public", 0))
    ServiceLocator.remoteRepository.saveSlug("sam", null)
}

/** Signs the app out of Trakt and delivers the signed-out state now, so that what runs next sees it. */
fun signOut() {
    ServiceLocator.remoteRepository.logout()
    shadowOf(Looper.getMainLooper()).idle()
}
