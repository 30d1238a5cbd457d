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

/**
 * Drops the repositories ServiceLocator built on an earlier test's Application, whose preferences
 * this test doesn't see (a process builds them once on its one Application), so that they are
 * built again on this test's.
 */
fun forgetServices() {
    ServiceLocator::class.java.declaredFields.filter { it.name.startsWith("_") }.forEach { field ->
        field.isAccessible = true
        field.set(ServiceLocator, null)
    }
}
