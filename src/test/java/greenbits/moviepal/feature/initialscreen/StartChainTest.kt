/*
 * Follows the start-up chain from SplashActivity through IntroActivity to MainActivity, then
 * checks the bottom navigation against the pager. Each screen is built from the intent that the
 * previous one started, as returned by next(). signOut runs after every test.
 */
package greenbits.moviepal.feature.initialscreen

import android.app.Activity
import android.content.Intent
import android.os.Looper
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.bottomnavigation.BottomNavigationView
import greenbits.moviepal.R
import greenbits.moviepal.feature.intro.view.IntroActivity
import greenbits.moviepal.feature.splash.SplashActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standins.StandIns
import org.junit.After
import testing.signOut

@RunWith(RobolectricTestRunner::class)
class StartChainTest {
    companion object {
        @BeforeClass
        @JvmStatic
        fun startServers() = StandIns.start()
    }

    @After
    fun tearDown() = signOut()

    /**
     * The main looper is idled first, so a start that was posted rather than made directly has
     * run. nextStartedActivity also takes the intent off the queue.
     */
    private fun next(activity: Activity): Intent {
        shadowOf(Looper.getMainLooper()).idle()
        return shadowOf(activity).nextStartedActivity
    }

    @Test
    fun theSplashCarriesOnThroughTheIntroToTheMainScreenAndItsFivePages() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        val intro = Robolectric.buildActivity(IntroActivity::class.java, next(splash)).setup().get()
        val toMain = next(intro)
        assertEquals(MainActivity::class.java.name, toMain.component!!.className)

        val main = Robolectric.buildActivity(MainActivity::class.java, toMain).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        val pager = main.findViewById<ViewPager2>(R.id.view_pager)
        val navigation = main.findViewById<BottomNavigationView>(R.id.bottom_navigation)
        assertNotNull(navigation)
        // The pager opens on item 0, which the loop below shows to be the listings page.
        assertEquals(0, pager.currentItem)
        assertNotNull(shadowOf(main).optionsMenu.findItem(R.id.action_search))

        for ((page, item) in listOf(R.id.discover_nav_item, R.id.calendar_nav_item, R.id.watchlist_nav_item, R.id.shared_lists_nav_item, R.id.listings_nav_item).withIndex()) {
            navigation.selectedItemId = item
            shadowOf(Looper.getMainLooper()).idle()
            // Each item maps to the next page index, wrapping at 5. Discover is page 1, calendar
            // 2, watchlist 3 and shared lists 4, while listings at index 4 gives (4 + 1) % 5 = 0.
            assertEquals((page + 1) % 5, pager.currentItem)
            // The sort action is checked only while the watchlist page is selected.
            if (item == R.id.watchlist_nav_item) assertNotNull(shadowOf(main).optionsMenu.findItem(R.id.action_sort))
        }
    }
}
