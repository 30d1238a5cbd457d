/*
 * Runs a premium purchase through the main screen's drawer. BillingClient's static lists decide
 * what the store offers, what the account owns and what a checkout returns. openPremium taps the
 * drawer item, finds the PremiumFragment and waits until the button shows the price or a toast
 * appears, so it returns whether or not the product is offered. A completed purchase ends in a
 * details dialog and a flag in shared preferences, and that flag later makes the drawer item open
 * the details directly. tearDown empties the billing state and signs Firebase out so tests share
 * no purchase.
 */
package premium

import android.os.Looper
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.google.firebase.auth.FirebaseAuth
import greenbits.moviepal.R
import greenbits.moviepal.feature.initialscreen.MainActivity
import greenbits.moviepal.feature.login.view.LoginActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import premium.view.PremiumFragment
import standins.StandIns
import testing.idleUntil
import testing.tapRow

@RunWith(RobolectricTestRunner::class)
class PremiumTest {
    companion object {
        @BeforeClass
        @JvmStatic
        fun startServers() = StandIns.start()
    }

    @After
    fun tearDown() {
        // The billing lists and the checkout are static and outlive each test, so they are reset
        // here.
        BillingClient.owned.clear()
        BillingClient.offered.clear()
        BillingClient.checkout = null
        FirebaseAuth.getInstance().signOut()
    }

    /** The store offers the premium product, at a price that only this test gives. */
    private fun offerPremium() {
        BillingClient.offered.add(ProductDetails("premium_simple", ProductDetails.OneTimePurchaseOfferDetails("€4.99")))
    }

    /** The premium dialog as the drawer's Premium item opens it, with its purchase button once it has loaded. */
    private fun openPremium(main: MainActivity): Pair<PremiumFragment, Button> {
        tapRow(main.findViewById(R.id.nav_view), "Premium")
        // single() fails unless exactly one PremiumFragment is attached.
        val premium = main.supportFragmentManager.fragments.filterIsInstance<PremiumFragment>().single()
        val button = premium.requireView().findViewById<Button>(R.id.purchasePremiumButton)
        // Either the price label or a toast ends the wait, so the helper also returns when nothing
        // is offered.
        idleUntil { button.text.startsWith("€4.99") || ShadowToast.getTextOfLatestToast() != null }
        return premium to button
    }

    /**
     * Mode 0 is MODE_PRIVATE; false is returned when the flag was never written.
     */
    private fun premiumKept() =
        RuntimeEnvironment.getApplication().getSharedPreferences("application_prefs", 0).getBoolean("is_premium", false)

    /**
     * Null while the details dialog is not showing; its whole view is read as one TextView.
     */
    private fun details(main: MainActivity): String? =
        main.supportFragmentManager.findFragmentByTag("premium_purchase_details_fragment")?.view?.let { (it as TextView).text.toString() }

    @Test
    fun aSignedInUserBuysPremiumAndThenSeesThePurchase() {
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("lee@example.com", "secret-2")
        offerPremium()
        // The next checkout returns a purchased premium_simple purchase.
        BillingClient.checkout = Purchase(listOf("premium_simple"), "token-9", Purchase.PurchaseState.PURCHASED, false)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val (premium, button) = openPremium(main)
        button.performClick()

        // The store's purchase is acknowledged, the backend verifies it, and its record is shown.
        idleUntil { details(main)?.startsWith("Premium: premium_simple") == true }
        // The record starts with the product, then the order line.
        assertTrue(details(main)!!.startsWith("Premium: premium_simple\nOrder GPA."))
        // The purchase dialog closes once the purchase succeeds.
        assertFalse(premium.isAdded)
        assertTrue(premiumKept())

        // A premium user's drawer item goes straight to the details.
        (main.supportFragmentManager.findFragmentByTag("premium_purchase_details_fragment") as DialogFragment).dismiss()
        // Runs the pending dismissal, so the details dialog is gone before the drawer is tapped
        // again.
        shadowOf(Looper.getMainLooper()).idle()
        tapRow(main.findViewById(R.id.nav_view), "Premium")
        idleUntil { details(main)?.startsWith("Premium: premium_simple") == true }
        // For a premium account, no PremiumFragment opens at all.
        assertEquals(0, main.supportFragmentManager.fragments.filterIsInstance<PremiumFragment>().size)
    }

    @Test
    fun nothingIsBoughtWhereTheStoreOffersNothingOrNoOneIsSignedIn() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Nothing is offered yet, so openPremium returns on the toast.
        val (unoffered, _) = openPremium(main)
        assertEquals("Premium purchase unavailable", ShadowToast.getTextOfLatestToast())
        unoffered.dismiss()
        shadowOf(Looper.getMainLooper()).idle()
        // Clearing the toast keeps the next openPremium from stopping on this stale one before the
        // price loads.
        ShadowToast.reset()

        // Signed out, the purchase asks for the login screen first; the store sells nothing.
        offerPremium()
        BillingClient.checkout = Purchase(listOf("premium_simple"), "token-10", Purchase.PurchaseState.PURCHASED, false)
        val (_, button) = openPremium(main)
        button.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(LoginActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        // The login screen opens instead of a checkout, so nothing is owned and no flag is
        // written.
        assertTrue(BillingClient.owned.isEmpty())
        assertFalse(premiumKept())
    }
}
