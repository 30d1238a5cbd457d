/*
 * Opens the favourite-lists screen from the drawer for a signed-in fixture user and checks that
 * both lists the user liked appear. It then taps one and checks that CustomListActivity was
 * started with that list serialized under the "custom_list" extra. Services are reset before each
 * test and the user is signed out after.
 */
package app.customlist5

import app.model.CustomList
import greenbits.moviepal.feature.customlist.customlist.view.CustomListActivity
import greenbits.moviepal.feature.favoritelists.view.FavoriteListsActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standins.StandIns
import testing.findText
import testing.forgetServices
import testing.idleUntil
import testing.openFromDrawer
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
        val favorites = openFromDrawer("Favorite lists", FavoriteListsActivity::class.java)
        idleUntil { findText(favorites.window.decorView, "Sunday films") != null && findText(favorites.window.decorView, "Late shows") != null }
        assertNotNull(findText(favorites.window.decorView, "Sunday films"))

        // The started intent is only recorded, so the test reads the list out of its extra instead
        // of building the screen.
        tapRow(favorites.window.decorView, "Late shows")
        val started = shadowOf(favorites).nextStartedActivity
        assertEquals(CustomListActivity::class.java.name, started.component!!.className)
        assertEquals("Late shows", (started.getSerializableExtra("custom_list") as CustomList).name)
    }
}
