/*
 * Checks the Trakt user profile screen both as one's own, opened from the drawer's avatar, and as
 * another user's, opened with a TraktUser passed in the "trakt_user" extra. The own profile is
 * checked for its genre scores, recently watched titles, watchlist, stats and backdrop, and for a
 * hidden follow button. On another's profile the test follows and unfollows, then checks that a
 * follow request to a private user leaves the button at Follow and adds nothing on the server.
 * Users are fetched with the app's Trakt client, and each test starts from forgetServices and ends
 * signed out.
 */
package app.friends.viewmodel

import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.TextView
import app.auth.TraktClientHolder
import app.model.TraktUser
import com.google.android.material.navigation.NavigationView
import greenbits.moviepal.R
import greenbits.moviepal.feature.initialscreen.MainActivity
import greenbits.moviepal.feature.traktuserprofile.view.UserProfileActivity
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standins.StandIns
import testing.findText
import testing.forgetServices
import testing.idleUntil
import testing.signInAs
import testing.settle
import testing.signOut

@RunWith(RobolectricTestRunner::class)
class UserProfileTest {
    companion object {
        @BeforeClass
        @JvmStatic
        fun startServers() = StandIns.start()
    }

    @Before
    fun setUp() = forgetServices()

    @After
    fun tearDown() = signOut()

    /**
     * Reads any TextView's text as a String; an id that the layout lacks fails with a null
     * pointer.
     */
    private fun UserProfileActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /** A user's profile as a comment author's name opens it, with the user that the app's Trakt client reads. */
    private fun profileOf(slug: String): UserProfileActivity {
        // The cast fails the test when the lookup gives back anything other than a TraktUser.
        val user = runBlocking { TraktClientHolder.service.fetchByName(slug, null) } as TraktUser
        val intent = Intent(RuntimeEnvironment.getApplication(), UserProfileActivity::class.java).putExtra("trakt_user", user)
        return Robolectric.buildActivity(UserProfileActivity::class.java, intent).setup().get()
    }

    @Test
    fun theDrawersAvatarOpensOnesProfileWithGenreScoresRecentlyWatchedAndWatchlist() {
        signInAs("kim")
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val avatar = main.findViewById<NavigationView>(R.id.nav_view).getHeaderView(0).findViewById<View>(R.id.profile_image)
        var started: Intent? = null
        // The click is repeated each round and the next started intent popped, until one targets
        // UserProfileActivity, so an early click that starts nothing doesn't end the test.
        idleUntil {
            avatar.performClick()
            started = shadowOf(main).nextStartedActivity
            started?.component?.className == UserProfileActivity::class.java.name
        }
        val profile = Robolectric.buildActivity(UserProfileActivity::class.java, started).setup().get()
        // The fifth genre value, the watchlist count and the stats are waited on together, so
        // every section asserted below has filled.
        idleUntil { profile.text(R.id.trakt_profile_genre_value4).isNotEmpty() && profile.text(R.id.watchlist_header) == "Watchlist (1)" && profile.text(R.id.profile_stats).isNotEmpty() }

        // kim rated The Long Orbit (science fiction, adventure) 8 and Paper Kites (comedy, family) 6.
        val genres = (1..5).map { profile.text(resId("trakt_profile_genre_title$it")) to profile.text(resId("trakt_profile_genre_value$it")) }
        // Two rated movies with two genres each give four scored genres: both genres of the 8 come
        // first and both of the 6 next, in no fixed order within a pair, hence the sets; the fifth
        // slot has nothing left and shows dashes.
        assertEquals(setOf("Science fiction" to "8.00", "Adventure" to "8.00"), genres.take(2).toSet())
        assertEquals(setOf("Comedy" to "6.00", "Family" to "6.00"), genres.subList(2, 4).toSet())
        assertEquals("—" to "—", genres[4])
        val history = profile.findViewById<View>(R.id.profile_history)
        assertNotNull(findText(history, "The Long Orbit"))
        assertNotNull(findText(history, "Paper Kites"))
        assertNotNull(findText(profile.findViewById(R.id.profile_watchlist), "The Long Orbit"))
        assertTrue(profile.text(R.id.profile_stats).startsWith("2 movies"))
        idleUntil { profile.findViewById<View>(R.id.profile_backdrop).visibility == View.VISIBLE }
        // The follow button is hidden on the user's own profile.
        assertEquals(View.GONE, profile.findViewById<View>(R.id.follow_button).visibility)
    }

    /**
     * Looks an id up by its name, so the five numbered genre slots can be reached in a loop;
     * getIdentifier gives 0 for a name with no id.
     */
    private fun resId(name: String) = RuntimeEnvironment.getApplication().resources.getIdentifier(name, "id", RuntimeEnvironment.getApplication().packageName)

    @Test
    fun anotherUserIsFollowedAndUnfollowedAndAPrivateUsersRequestStaysPending() {
        signInAs("kim")
        val alex = profileOf("alex")
        val button = alex.findViewById<Button>(R.id.follow_button)
        // A match needs the button visible and enabled as well, so a button disabled while a
        // request runs never counts.
        fun reads(text: String) = button.visibility == View.VISIBLE && button.isEnabled && button.text == text
        idleUntil { reads("Follow") }
        button.performClick()
        idleUntil { reads("Unfollow") }
        assertTrue(reads("Unfollow"))
        button.performClick()
        idleUntil { reads("Follow") }
        assertTrue(reads("Follow"))

        // jo's profile is private: the request waits for jo, so kim doesn't follow yet.
        val jo = profileOf("jo")
        val joButton = jo.findViewById<Button>(R.id.follow_button)
        idleUntil { joButton.isEnabled && joButton.text == "Follow" }
        // The button waits while the request runs; a pending one gives back the state from before.
        joButton.performClick()
        // settle lets the follow request finish before the button is checked for being enabled
        // again.
        settle()
        idleUntil { joButton.isEnabled }
        assertTrue(joButton.isEnabled)
        assertEquals("Follow", joButton.text)
        // Asks the server for the signed-in user's list through fetchReviews and checks that the
        // private user's slug isn't in it.
        val following = runBlocking { TraktClientHolder.service.fetchReviews("kim", null) } as List<*>
        assertTrue(following.none { (it as TraktUser).slug == "jo" })
    }
}
