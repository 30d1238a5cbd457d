package app.customlist5

import app.model.CustomList
import greenbits.moviepal.R
import greenbits.moviepal.feature.customlist.customlist.view.CustomListActivity
import greenbits.moviepal.feature.favoritelists.view.FavoriteListsActivity
import greenbits.moviepal.feature.initialscreen.MainActivity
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
import testing.signInAs
import testing.signOut
import testing.tapRow

@RunWith(RobolectricTestRunner::class)
class FavoriteListsTest {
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
    fun theListsTheUserLikedShowAndOneOpens() {
        signInAs("kim")
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        tapRow(main.findViewById(R.id.nav_view), "Favorite lists")
        val favorites = Robolectric.buildActivity(FavoriteListsActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        idleUntil { findText(favorites.window.decorView, "Sunday films") != null && findText(favorites.window.decorView, "Late shows") != null }
        assertNotNull(findText(favorites.window.decorView, "Sunday films"))

        tapRow(favorites.window.decorView, "Late shows")
        val started = shadowOf(favorites).nextStartedActivity
        assertEquals(CustomListActivity::class.java.name, started.component!!.className)
        assertEquals("Late shows", (started.getSerializableExtra("custom_list") as CustomList).name)
    }
}
