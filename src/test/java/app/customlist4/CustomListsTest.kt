/*
 * Covers the screen that lists a user's own custom lists: creating lists through the create
 * screen, the path a user without accounts takes to connect Trakt, and the refusal of a blank
 * name. The create helper clicks the lists screen's button, builds the create screen from the
 * intent it started for a result, fills the form and submits. Each test starts with forgetServices
 * and ends signed out of both Firebase and the app, since one test makes a Firebase account.
 */
package app.customlist4

import android.app.Activity
import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity
import com.google.firebase.auth.FirebaseAuth
import greenbits.moviepal.R
import greenbits.moviepal.feature.custom_list.create.view.CreateCustomListActivity
import greenbits.moviepal.feature.customlists.view.CustomListsActivity
import greenbits.moviepal.feature.integration.trakt.oauth.view.IntegrateTraktOAuthActivity
import greenbits.moviepal.feature.login.view.LoginActivity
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
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import standins.StandIns
import testing.findText
import testing.forgetServices
import testing.idleUntil
import testing.openFromDrawer
import testing.signInAs
import testing.signOut

@RunWith(RobolectricTestRunner::class)
class CustomListsTest {
    companion object {
        @BeforeClass
        @JvmStatic
        fun startServers() = StandIns.start()
    }

    @Before
    fun setUp() = forgetServices()

    @After
    fun tearDown() {
        // Both sign-outs are needed: the Trakt test creates a Firebase user, which would otherwise
        // stay signed in for the next test.
        FirebaseAuth.getInstance().signOut()
        signOut()
    }

    /** The user's lists, as the drawer's "Custom lists" opens them. */
    private fun openMyLists(): AppCompatActivity = openFromDrawer("Custom lists", CustomListsActivity::class.java)

    /** Makes a list through the create screen that the lists' button opens. */
    private fun create(lists: AppCompatActivity, name: String, description: String = ""): CreateCustomListActivity {
        lists.findViewById<View>(R.id.btn_create_custom_list).performClick()
        // The lists screen starts creation for a result, so the intent is read from
        // nextStartedActivityForResult, not nextStartedActivity.
        val create = Robolectric.buildActivity(CreateCustomListActivity::class.java, shadowOf(lists).nextStartedActivityForResult.intent).setup().get()
        create.findViewById<EditText>(R.id.list_name).setText(name)
        create.findViewById<EditText>(R.id.list_description).setText(description)
        create.findViewById<View>(R.id.create_button).performClick()
        // Creation ends one of two ways, the screen finishing on success or a toast on refusal;
        // callers tell them apart by isFinishing.
        idleUntil { create.isFinishing || ShadowToast.getTextOfLatestToast() != null }
        return create
    }

    @Test
    fun listsMadeOnTheCreateScreenShowInTheUsersLists() {
        signInAs("jo")
        val lists = openMyLists()
        // Each create call has to end with its screen finishing, meaning the server accepted the
        // list.
        assertTrue(create(lists, "Weekend picks").isFinishing)
        assertTrue(create(lists, "Rainy days", "Films for grey afternoons").isFinishing)

        idleUntil { findText(lists.window.decorView, "Rainy days") != null && findText(lists.window.decorView, "Weekend picks") != null }
        assertNotNull(findText(lists.window.decorView, "Rainy days"))
        assertNotNull(findText(lists.window.decorView, "Weekend picks"))
        // A list's description shows under its name; an empty default description gives nothing to
        // find for the first list.
        assertEquals(View.VISIBLE, findText(lists.window.decorView, "Films for grey afternoons")?.visibility)
    }

    @Test
    fun withoutTraktTheScreenAsksForTheAccountsAndShowsTheListsOnceConnected() {
        // With nobody signed in, the integrate button leads to LoginActivity first.
        val lists = openMyLists()
        lists.findViewById<View>(R.id.integrate_with_trakt).performClick()
        assertEquals(LoginActivity::class.java.name, shadowOf(lists).nextStartedActivityForResult.intent.component!!.className)

        // Firebase signs the new account in on creation, so a fresh lists screen now leads
        // straight to Trakt OAuth.
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("lists@example.com", "secret-1")
        val options = openMyLists()
        options.findViewById<View>(R.id.integrate_with_trakt).performClick()
        val oauth = shadowOf(options).nextStartedActivityForResult.intent
        assertEquals(IntegrateTraktOAuthActivity::class.java.name, oauth.component!!.className)
        // Signing in to Trakt before delivering RESULT_OK means the screen finds an account when
        // it handles the result and can load the lists.
        signInAs("jo")
        shadowOf(options).receiveResult(oauth, Activity.RESULT_OK, null)
        // The create button only exists once the lists are shown.
        idleUntil { options.findViewById<View>(R.id.btn_create_custom_list) != null }
        assertNotNull(options.findViewById<View>(R.id.btn_create_custom_list))
    }

    @Test
    fun aListWithoutANameIsRefused() {
        signInAs("jo")
        // A name of one space is sent as is; the server answers 422, the toast carries that
        // status, and the create screen stays open.
        val create = create(openMyLists(), " ")

        assertEquals(false, create.isFinishing)
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("The list could not be created"))
        assertTrue("Trakt's refusal: ${ShadowToast.getTextOfLatestToast()}", ShadowToast.getTextOfLatestToast().contains("(HTTP 422"))
    }
}
