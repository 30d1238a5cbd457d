package app.settings

import android.os.Looper
import androidx.fragment.app.FragmentActivity
import app.countries.CountriesFragment
import greenbits.moviepal.R
import greenbits.moviepal.feature.initialscreen.MainActivity
import greenbits.moviepal.feature.settings.view.SettingsActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standins.StandIns
import testing.findText
import testing.idleUntil
import testing.tapRow
import org.junit.After
import testing.signOut

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    companion object {
        @BeforeClass
        @JvmStatic
        fun startServers() = StandIns.start()
    }

    @After
    fun tearDown() = signOut()

    private fun settings(): FragmentActivity {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        tapRow(main.findViewById(R.id.nav_view), "Settings")
        return Robolectric.buildActivity(SettingsActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
    }

    @Test
    fun theStreamingCountryIsPickedAmongTheCountriesTmdbHasProvidersFor() {
        val settings = settings()
        tapRow(settings.window.decorView, RuntimeEnvironment.getApplication().getString(R.string.settings_streaming_country))
        val countries = settings.supportFragmentManager.fragments.filterIsInstance<CountriesFragment>().single()
        val list = countries.requireDialog().window!!.decorView
        idleUntil { findText(list, "France") != null }
        assertNotNull(findText(list, "Germany"))
        assertNull(findText(list, "Canada"))

        tapRow(list, "France")
        idleUntil { findText(settings.window.decorView, "\uD83C\uDDEB\uD83C\uDDF7 France") != null }
        assertEquals(0, settings.supportFragmentManager.fragments.filterIsInstance<CountriesFragment>().size)
    }
}
