/*
 * Opens Trakt person links through OpenPersonLinkActivity: a known person leads to the person
 * details screen with the loaded person as its extra, and an unknown one keeps the link screen
 * open with an error.
 */
package app.trakt4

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
import org.robolectric.RobolectricTestRunner
import standins.StandIns
import testing.idleUntil
import testing.openLink
import testing.startedScreen

@RunWith(RobolectricTestRunner::class)
class PersonLinkTest {
    companion object {
        @BeforeClass
        @JvmStatic
        fun startServers() = StandIns.start()
    }

    private fun open(link: String) = openLink(OpenPersonLinkActivity::class.java, link)

    @Test
    fun aPersonLinkOpensThePersonsScreen() {
        open("https://trakt.tv/people/theo-park")
        // The !! fails the test if the link screen started no person details screen.
        val started = startedScreen(PersonDetailsActivity::class.java)!!
        assertEquals("Theo Park", (started.getSerializableExtra("person") as Person).name)
    }

    @Test
    fun aLinkToNoKnownPersonShowsTheError() {
        val link = open("https://trakt.tv/people/nobody-here")
        val error = link.findViewById<TextView>(R.id.errorMessage)
        // The error shows once the failed lookup returns, so its visibility is awaited before the
        // text is read.
        idleUntil { error.visibility == View.VISIBLE }
        assertTrue(error.text.startsWith("The person could not be loaded"))
    }
}
