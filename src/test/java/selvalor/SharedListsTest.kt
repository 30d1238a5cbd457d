package selvalor

import android.view.View
import app.di.ServiceLocator
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.firebase.auth.FirebaseAuth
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

        val kim = FirebaseAuth.getInstance().createUserWithEmailAndPassword("kim@example.com", "orbit-2021").result.user!!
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
}
