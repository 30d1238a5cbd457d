/*
 * Drives the custom-list screen under Robolectric the way a user reaches it: sign in, wait for the
 * list's row on Home, tap it, then build CustomListActivity from the intent that MainActivity
 * recorded. One test reads the list's titles, then the Comments tab and the HTML each comment row
 * loaded into its WebView. The other toggles the like button and checks each change on the server
 * through the app's own Trakt client. StandIns start once per class, and every test signs out
 * afterwards so no sign-in carries over to the next test.
 */
package app.customlist3

import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import app.auth.TraktClientHolder
import app.di.ServiceLocator
import greenbits.moviepal.R
import greenbits.moviepal.feature.customlist.customlist.view.CustomListActivity
import greenbits.moviepal.feature.initialscreen.MainActivity
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standins.StandIns
import testing.findText
import testing.idleUntil
import testing.signInAsSam
import testing.signOut
import testing.tapRow

@RunWith(RobolectricTestRunner::class)
class CustomListTest {
    companion object {
        @BeforeClass
        @JvmStatic
        fun startServers() = StandIns.start()
    }

    @After
    fun tearDown() = signOut()

    /** Sam's liked list "Sunday films", as its row on Home opens it. */
    private fun sundayFilms(): CustomListActivity {
        signInAsSam()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Home loads its rows asynchronously, so tapping before this row exists would find nothing
        // to tap.
        idleUntil { findText(main.findViewById(R.id.list), "Sunday films") != null }
        tapRow(main.findViewById(R.id.list), "Sunday films")
        // Robolectric only records the intent the tap started; building the activity from it gives
        // the screen the same extras the row passed.
        return Robolectric.buildActivity(CustomListActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
    }

    @Test
    fun aListShowsItsTitlesAndItsComments() {
        val list = sundayFilms()
        idleUntil { findText(list.window.decorView, "Paper Kites") != null }
        assertNotNull(findText(list.window.decorView, "Harbour Lights"))

        // The pager's second page holds the comments; its tab label carries the count only once
        // the comments have loaded.
        list.findViewById<ViewPager>(R.id.custom_list_pager).currentItem = 1
        val tabs = list.findViewById<ViewGroup>(R.id.custom_list_tabs)
        idleUntil { (tabs.getChildAt(1) as TextView).text == "Comments (2)" }
        assertEquals("Comments (2)", (tabs.getChildAt(1) as TextView).text)
        // Reads the data last handed to loadDataWithBaseURL on that row's WebView; it is empty
        // while the row isn't laid out or nothing has loaded, so waiting on the second row covers
        // both.
        fun html(position: Int) = list.findViewById<RecyclerView>(R.id.recyclerView).getChildAt(position)
            ?.let { shadowOf(it.findViewById<WebView>(R.id.web_view_comment_content)).lastLoadDataWithBaseURL?.data }.orEmpty()
        idleUntil { html(1).isNotEmpty() }
        assertTrue(html(0).contains("thanks for sharing") && html(1).contains("lazy Sunday"))
    }

    @Test
    fun theLikeIsTakenBackAndGivenAgain() {
        val list = sundayFilms()
        val like = list.findViewById<Button>(R.id.custom_list_like)
        idleUntil { like.text == "Unlike" }
        assertEquals(View.VISIBLE, like.visibility)

        // The lambda asks the server anew on each call, so the waits below see the server's state
        // rather than the button's; the !! fails the test when no access token is stored.
        val likedOnTrakt = { runBlocking { TraktClientHolder.service.getUserLists(1, ServiceLocator.remoteRepository.getAccessToken()!!) }.items.map { it.name } }
        like.performClick()
        // Waiting on both the label and the server keeps the assertion from racing the request
        // that carries the unlike.
        idleUntil { like.text == "Like" && "Sunday films" !in likedOnTrakt() }
        assertEquals(listOf<String>(), likedOnTrakt())

        like.performClick()
        idleUntil { like.text == "Unlike" && "Sunday films" in likedOnTrakt() }
        assertEquals(listOf("Sunday films"), likedOnTrakt())
    }
}
