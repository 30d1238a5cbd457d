package app.customlist4

import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity
import greenbits.moviepal.R
import greenbits.moviepal.feature.custom_list.create.view.CreateCustomListActivity
import greenbits.moviepal.feature.customlists.view.CustomListsActivity
import greenbits.moviepal.feature.initialscreen.MainActivity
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
import org.robolectric.shadows.ShadowToast
import standins.StandIns
import testing.findText
import testing.idleUntil
import testing.signInAs
import testing.signOut
import testing.tapRow

@RunWith(RobolectricTestRunner::class)
class CustomListsTest {
    companion object {
        @BeforeClass
        @JvmStatic
        fun startServers() = StandIns.start()
    }

    @After
    fun tearDown() = signOut()

    /** The user's lists, as the drawer's "Custom lists" opens them. */
    private fun openMyLists(): AppCompatActivity {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        tapRow(main.findViewById(R.id.nav_view), "Custom lists")
        return Robolectric.buildActivity(CustomListsActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
    }

    /** Makes a list through the create screen that the lists' button opens. */
    private fun create(lists: AppCompatActivity, name: String): CreateCustomListActivity {
        lists.findViewById<View>(R.id.btn_create_custom_list).performClick()
        val create = Robolectric.buildActivity(CreateCustomListActivity::class.java, shadowOf(lists).nextStartedActivityForResult.intent).setup().get()
        create.findViewById<EditText>(R.id.list_name).setText(name)
        create.findViewById<View>(R.id.create_button).performClick()
        idleUntil { create.isFinishing || ShadowToast.getTextOfLatestToast() != null }
        return create
    }

    @Test
    fun listsMadeOnTheCreateScreenShowInTheUsersLists() {
        signInAs("jo")
        val lists = openMyLists()
        assertTrue(create(lists, "Weekend picks").isFinishing)
        assertTrue(create(lists, "Rainy days").isFinishing)

        idleUntil { findText(lists.window.decorView, "Rainy days") != null && findText(lists.window.decorView, "Weekend picks") != null }
        assertNotNull(findText(lists.window.decorView, "Rainy days"))
        assertNotNull(findText(lists.window.decorView, "Weekend picks"))
    }

    @Test
    fun aListWithoutANameIsRefused() {
        signInAs("jo")
        val create = create(openMyLists(), " ")

        assertEquals(false, create.isFinishing)
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("The list could not be created"))
    }
}
