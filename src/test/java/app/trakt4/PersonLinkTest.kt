package app.trakt4

import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.TextView
import app.model.Person
import greenbits.moviepal.R
import greenbits.moviepal.feature.openpersonlink.view.OpenPersonLinkActivity
import greenbits.moviepal.feature.person_details.view.PersonDetailsActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standins.StandIns
import testing.idleUntil

@RunWith(RobolectricTestRunner::class)
class PersonLinkTest {
    companion object {
        @BeforeClass
        @JvmStatic
        fun startServers() = StandIns.start()
    }

    /** The screen that the host starts for a Trakt person link. */
    private fun open(link: String): OpenPersonLinkActivity {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(link)).setPackage(RuntimeEnvironment.getApplication().packageName)
        return Robolectric.buildActivity(OpenPersonLinkActivity::class.java, intent).setup().get()
    }

    @Test
    fun aPersonLinkOpensThePersonsScreen() {
        val link = open("https://trakt.tv/people/theo-park")
        val application = shadowOf(RuntimeEnvironment.getApplication())
        idleUntil { application.peekNextStartedActivity()?.component?.className == PersonDetailsActivity::class.java.name }
        val started = application.nextStartedActivity
        assertEquals(PersonDetailsActivity::class.java.name, started.component!!.className)
        assertEquals("Theo Park", (started.getSerializableExtra("person") as Person).name)
    }

    @Test
    fun aLinkToNoKnownPersonShowsTheError() {
        val link = open("https://trakt.tv/people/nobody-here")
        val error = link.findViewById<TextView>(R.id.errorMessage)
        idleUntil { error.visibility == View.VISIBLE }
        assertTrue(error.text.startsWith("Person link error"))
    }
}
