/*
 * Tests the premium lock on the curated lists screen under Robolectric. Without premium, tapping a
 * list shows a locked dialog; with an owned purchase, the app's purchase sync sets is_premium and
 * the same tap opens the list. tearDown clears the owned purchases, the Firebase user and the
 * Trakt session, so purchase state never carries into the next test.
 */
package app.customlist

import android.app.AlertDialog
import app.model.CustomList
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import com.google.firebase.auth.FirebaseAuth
import greenbits.moviepal.R
import greenbits.moviepal.feature.curated_lists.activity.view.CuratedListsActivity
import greenbits.moviepal.feature.customlist.customlist.view.CustomListActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import standins.StandIns
import testing.findText
import testing.idleUntil
import testing.openFromDrawer
import testing.signOut
import testing.tapRow

@RunWith(RobolectricTestRunner::class)
class CuratedListsTest {
    companion object {
        @BeforeClass
        @JvmStatic
        fun startServers() = StandIns.start()
    }

    @After
    fun tearDown() {
        // Owned purchases are cleared first, so the next test starts without premium.
        BillingClient.owned.clear()
        FirebaseAuth.getInstance().signOut()
        signOut()
    }

    /** The curated lists, as the drawer opens them, once both have loaded. */
    private fun curatedLists(): CuratedListsActivity {
        // The screen is opened through the drawer, and the helper waits until both list titles are
        // shown before returning it.
        val lists = openFromDrawer("Curated lists", CuratedListsActivity::class.java)
        idleUntil { findText(lists.window.decorView, "Sunday films") != null && findText(lists.window.decorView, "Late shows") != null }
        return lists
    }

    @Test
    fun withoutPremiumAListAsksToWatchAnAdOrBuyPremium() {
        val lists = curatedLists()
        tapRow(lists.window.decorView, "Late shows")

        // The lock is the most recently shown dialog.
        val locked = ShadowDialog.getShownDialogs().last() as AlertDialog
        assertEquals(lists.getString(R.string.locked), shadowOf(locked).title)
        // No ad server answers: the ad can't load, and watching one opens nothing.
        idleUntil { ShadowToast.getTextOfLatestToast() == lists.getString(R.string.try_again_later) }
        // Tapping the ad button afterwards starts no activity.
        locked.findViewById<android.widget.Button>(R.id.view_ad_button).performClick()
        assertNull(shadowOf(lists).nextStartedActivity)
    }

    @Test
    fun aPremiumUserOpensAList() {
        // The purchase and the Firebase account are the test's own; the app's purchase sync turns it premium.
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("curated@example.com", "secret-1")
        // A purchased premium_simple item is what the app's purchase sync needs to mark the user
        // premium.
        BillingClient.owned += Purchase(listOf("premium_simple"), "purchase-of-curated", Purchase.PurchaseState.PURCHASED, true)
        val lists = curatedLists()
        // Waits for the is_premium flag in application_prefs; tapping earlier would bring up the
        // lock dialog instead.
        idleUntil { lists.getSharedPreferences("application_prefs", 0).getBoolean("is_premium", false) }
        tapRow(lists.window.decorView, "Late shows")

        val started = shadowOf(lists).nextStartedActivity
        assertEquals(CustomListActivity::class.java.name, started.component!!.className)
        // The list screen receives the chosen CustomList as the custom_list extra.
        assertEquals("Late shows", (started.getSerializableExtra("custom_list") as CustomList).name)
    }
}
