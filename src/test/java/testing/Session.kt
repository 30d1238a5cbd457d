/*
 * Controls the app's Trakt session and cached services between tests. Signing in writes a token
 * and a slug straight into ServiceLocator's repository, with no OAuth flow. Signing out clears the
 * session, lets pending calls finish, then removes the test's windows. forgetServices clears
 * ServiceLocator's cached fields by reflection and belongs before a test builds any screen;
 * signOut belongs after it.
 */
package testing

import android.os.Looper
import android.view.WindowManagerGlobal
import app.di.ServiceLocator
import oauth.OAuthToken
import org.robolectric.Shadows.shadowOf
import java.lang.reflect.Modifier
import java.time.Duration

/** Signs the app in to Trakt as sam, with the access token the Trakt stand-in's data file issues. */
fun signInAsSam() = signInAs("sam")

/** Signs the app in to Trakt as the user, with the access token the Trakt stand-in's data file issues for that user. */
fun signInAs(user: String) {
    ServiceLocator.remoteRepository.setAccessToken(OAuthToken("token-for-$user", "bearer", 7776000, "", "public", 0))
    ServiceLocator.remoteRepository.saveSlug(user, null)
}

/**
 * Signs the app out of Trakt and delivers the signed-out state now, so that what runs next sees it;
 * then settles, so that no answer arrives while the next test sets up.
 */
fun signOut() {
    ServiceLocator.remoteRepository.logout()
    settle()
    // The frames the screens asked for are drawn while this test's application still stands; then
    // the test's windows go, so that no answer arriving later asks them for another frame.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
    val windows = WindowManagerGlobal.getInstance()
    // Removes every root view the window manager still holds, immediately, so no window outlives
    // the test.
    windows.viewRootNames.forEach { name -> windows.getRootView(name)?.let { windows.removeView(it, true) } }
}

/** Lets the calls still running against the stand-ins end and their answers reach the screens. */
fun settle() {
    // Six rounds of idle and a 50 ms sleep give about 300 ms for background calls to answer; the
    // final idle delivers the last of them.
    repeat(6) {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(50)
    }
    shadowOf(Looper.getMainLooper()).idle()
}

/**
 * Drops the repositories ServiceLocator built on an earlier test's Application, whose preferences
 * this test doesn't see (a process builds them once on its one Application), so that they are
 * built again on this test's.
 */
fun forgetServices() {
    // Final fields can't be set this way and are skipped. The field named context is kept; every
    // other field is set to null so it is built again on next use.
    ServiceLocator::class.java.declaredFields.filter { !Modifier.isFinal(it.modifiers) && it.name != "context" }.forEach { field ->
        field.isAccessible = true
        field.set(ServiceLocator, null)
    }
}
