package selvalor

import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import greenbits.moviepal.feature.sharedlists.create.view.CreateSharedListActivity
import org.junit.Assert.assertFalse
import app.di.ServiceLocator
import com.google.android.material.bottomnavigation.BottomNavigationView
import app.lorlavo.support.UserSync
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.FirebaseDatabase
import greenbits.moviepal.R
import greenbits.moviepal.feature.initialscreen.MainActivity
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.async
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import standins.StandIns
import testing.findText
import testing.forgetServices
import testing.idleUntil
import testing.signOut

@RunWith(RobolectricTestRunner::class)
class SharedListsTest {
    companion object {
        @BeforeClass
        @JvmStatic
        fun startServers() = StandIns.start()
    }

    @Before
    fun setUp() = forgetServices()

    @After
    fun tearDown() {
        FirebaseAuth.getInstance().signOut()
        signOut()
    }

    /** Signs a new account in, and keeps it in users/{uid}, as the login screen does. */
    private fun signIn(email: String) = FirebaseAuth.getInstance().createUserWithEmailAndPassword(email, "secret-1").result.user!!.also {
        UserSync.syncUser(FirebaseDatabase.getInstance(), it)
    }

    /** The main screen on its shared lists tab. */
    private fun sharedListsTab(): MainActivity {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId = R.id.shared_lists_nav_item
        return main
    }

    @Test
    fun theTabShowsTheUsersSharedListsOrAsksForTheSignIn() {
        val signedOut = sharedListsTab()
        idleUntil { signedOut.findViewById<View>(R.id.selva_lor_sign_in)?.visibility == View.VISIBLE }
        assertNotNull(findText(signedOut.window.decorView, "Sign in to share lists with friends"))

        val kim = signIn("kim@example.com")
        // Firestore answers on the main thread, so the lists are made there.
        val made = MainScope().async {
            ServiceLocator.userRepository.createSharedList("Friday films", kim.uid)
            ServiceLocator.userRepository.createSharedList("Anime nights", kim.uid)
        }
        idleUntil { made.isCompleted }
        val main = sharedListsTab()
        idleUntil { findText(main.window.decorView, "Friday films") != null && findText(main.window.decorView, "Anime nights") != null }
        assertNotNull(findText(main.window.decorView, "0 movies · kim@example.com"))
        assertEquals(View.GONE, main.findViewById<View>(R.id.selva_lor_sign_in).visibility)
    }

    @Test
    fun aListIsSharedByItsNameAndASecondOneNeedsPremium() {
        signIn("jo@example.com")
        val create = Robolectric.buildActivity(CreateSharedListActivity::class.java).setup().get()
        val button = create.findViewById<Button>(R.id.create_shared_list)
        idleUntil { button.isEnabled }
        create.findViewById<EditText>(R.id.shared_list_name).setText("Night owls")
        button.performClick()
        idleUntil { create.isFinishing }
        val main = sharedListsTab()
        idleUntil { findText(main.window.decorView, "Night owls") != null }

        val again = Robolectric.buildActivity(CreateSharedListActivity::class.java).setup().get()
        val limit = again.findViewById<TextView>(R.id.shared_list_limit)
        idleUntil { limit.text.isNotEmpty() }
        assertEquals("You have a shared list already. Go premium to share up to ten.", limit.text.toString())
        assertFalse(again.findViewById<Button>(R.id.create_shared_list).isEnabled)
    }
}
