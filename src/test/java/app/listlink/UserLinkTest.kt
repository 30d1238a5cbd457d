/*
 * Opens Trakt web links in OpenUserLinkActivity and checks where each one leads. A user link
 * starts the profile with that user, while a list link, by user and slug or by numeric id, starts
 * CustomListActivity with that list. Links that find no user or list, or whose list id isn't a
 * number, keep the screen open and show the matching message in its title.
 */
package app.listlink

import android.content.Intent
import android.view.View
import android.widget.TextView
import app.model.CustomList
import app.model.TraktUser
import greenbits.moviepal.R
import greenbits.moviepal.feature.customlist.customlist.view.CustomListActivity
import greenbits.moviepal.feature.openuserlink.view.OpenUserLinkActivity
import greenbits.moviepal.feature.traktuserprofile.view.UserProfileActivity
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import standins.StandIns
import testing.idleUntil
import testing.openLink
import testing.startedScreen

@RunWith(RobolectricTestRunner::class)
class UserLinkTest {
    companion object {
        @BeforeClass
        @JvmStatic
        fun startServers() = StandIns.start()
    }

    private fun open(link: String) = openLink(OpenUserLinkActivity::class.java, link)

    private fun started(link: String, screen: Class<*>): Intent {
        open(link)
        // Fails with the link and the expected screen named, so a broken link reads plainly in the
        // report.
        return startedScreen(screen) ?: throw AssertionError("$link opened no ${screen.simpleName}")
    }

    private fun message(link: String): String {
        val title = open(link).findViewById<TextView>(R.id.text_title)
        // The title only becomes visible once the lookup has failed and the message is set, so it
        // is waited for before its text is read.
        idleUntil { title.visibility == View.VISIBLE }
        return title.text.toString()
    }

    @Test
    fun userAndListLinksOpenTheProfileOrTheList() {
        // Three link shapes: a user, a user's list by slug, and a list by numeric id.
        assertEquals("alex", (started("https://trakt.tv/users/alex", UserProfileActivity::class.java).getSerializableExtra("trakt_user") as TraktUser).slug)
        assertEquals("Sunday films", (started("https://trakt.tv/users/alex/lists/sunday-films", CustomListActivity::class.java).getSerializableExtra("custom_list") as CustomList).name)
        assertEquals("Watch next", (started("https://trakt.tv/lists/503", CustomListActivity::class.java).getSerializableExtra("custom_list") as CustomList).name)
    }

    @Test
    fun anUnknownUserAListTheUserHasNotOrAListIdThatIsNoNumberShowTheirMessage() {
        val app = RuntimeEnvironment.getApplication()
        assertEquals(app.getString(R.string.error_no_user_found), message("https://trakt.tv/users/nobody"))
        // The user exists, but this list is not among theirs, which gives the no-list message
        // rather than the no-user one.
        assertEquals(app.getString(R.string.error_no_list_found), message("https://trakt.tv/users/alex/lists/late-shows"))
        // A list id that isn't a number gives the generic error rather than either not-found
        // message.
        assertEquals(app.getString(R.string.generic_error), message("https://trakt.tv/lists/watch-next"))
    }
}
