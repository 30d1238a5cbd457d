package app.mitavel

import android.app.AlertDialog
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.chip.ChipGroup
import greenbits.moviepal.R
import greenbits.moviepal.feature.initialscreen.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import standins.StandIns
import testing.findText
import testing.idleUntil
import testing.tapRow

@RunWith(RobolectricTestRunner::class)
class DiscoverTest {
    companion object {
        @BeforeClass
        @JvmStatic
        fun startServers() = StandIns.start()
    }

    @Test
    fun aCuratedListChipAsksAUserWithoutPremiumToWatchAnAdOrBuyPremium() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId = R.id.discover_nav_item
        idleUntil { main.findViewById<ChipGroup>(R.id.mitaVelContainer)?.let { findText(it, "Sunday films") } != null }

        tapRow(main.findViewById(R.id.mitaVelContainer), "Sunday films")
        val dialog = ShadowDialog.getShownDialogs().last() as AlertDialog
        assertEquals(main.getString(R.string.locked), shadowOf(dialog).title)
        assertNull(shadowOf(main).nextStartedActivity)
    }
}
