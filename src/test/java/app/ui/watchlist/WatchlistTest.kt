package app.ui.watchlist

import android.view.View
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.tabs.TabLayout
import greenbits.moviepal.R
import greenbits.moviepal.feature.initialscreen.MainActivity
import org.junit.Assert.assertNotNull
import org.junit.After
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import standins.StandIns
import testing.findText
import testing.idleUntil
import testing.signInAsSam
import testing.signOut
import testing.tapRow

@RunWith(RobolectricTestRunner::class)
class WatchlistTest {
    companion object {
        @BeforeClass
        @JvmStatic
        fun startServers() = StandIns.start()
    }

    @After
    fun tearDown() = signOut()

    @Test
    fun aShowOnTheWatchlistShowsItsImdbScoreFromOmdb() {
        signInAsSam()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId = R.id.watchlist_nav_item
        val screen = main.window.decorView
        idleUntil { main.findViewById<TabLayout>(R.id.tab_layout) != null }
        tapRow(main.findViewById<TabLayout>(R.id.tab_layout), "Shows")

        idleUntil { findText(screen, "8.6") != null }
        val row = generateSequence(findText(screen, "Quiet Valley") as View?) { it.parent as? View }.first { findText(it, "8.6") != null }
        assertNotNull(findText(row, "4.2k"))
    }
}
