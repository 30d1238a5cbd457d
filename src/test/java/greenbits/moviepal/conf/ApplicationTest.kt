/*
 * Checks what starting the application leaves in place and how it handles premium status. It
 * checks a notification channel, the night mode, a remote config value and the service locator's
 * state after a first start. listen() registers a premium listener that records every status it
 * hears, in order. Each test reads that list after calling updatePremiumStatus or starting
 * MainActivity. The purchase test writes to BillingClient.owned and signs in to Firebase, then
 * clears both in a finally block.
 */
package greenbits.moviepal.conf

import android.app.NotificationManager
import android.os.Looper
import androidx.appcompat.app.AppCompatDelegate
import app.di.PremiumStatusListener
import app.di.ServiceLocator
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import com.google.firebase.auth.FirebaseAuth
import greenbits.moviepal.feature.initialscreen.MainActivity
import org.robolectric.Robolectric
import testing.idleUntil
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import greenbits.moviepal.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import premium.PremiumStatus
import standins.StandIns
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ApplicationTest {

    companion object {
        @BeforeClass
        @JvmStatic
        fun startServers() = StandIns.start()
    }

    /**
     * Fetched afresh from RuntimeEnvironment on each use and cast to this package's Application,
     * so a wrong application type fails the test at once.
     */
    private val app get() = RuntimeEnvironment.getApplication() as Application

    /**
     * The list is filled by the listener as statuses arrive. The tests expect the current status
     * to be added during registration, so the list is never empty once this returns.
     */
    private fun listen(): MutableList<PremiumStatus> {
        val heard = mutableListOf<PremiumStatus>()
        app.addPremiumListener(object : PremiumStatusListener {
            override fun onPremiumStatusChanged(premiumStatus: PremiumStatus) {
                heard += premiumStatus
            }
        })
        return heard
    }

    @Test
    fun startPreparesTheAppForItsScreens() {
        // A first start is not premium, and a listener hears the status at once.
        assertEquals(listOf(PremiumStatus.NOT_PREMIUM), listen())
        assertNotNull(app.getSystemService(NotificationManager::class.java)
            .getNotificationChannel(app.getString(R.string.notification_channel_name)))
        assertEquals(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM, AppCompatDelegate.getDefaultNightMode())
        assertEquals(20L, FirebaseRemoteConfig.getInstance().getLong("max_non_premium_shared_list_items"))

        // Half a second later the messaging and Trakt sign-in state are set up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // These hold only after the clock has moved on, because Robolectric's paused main looper
        // runs a delayed task only when it is idled past that task's time.
        assertEquals(app, ServiceLocator.context)
        assertEquals(null, ServiceLocator.remoteRepository.getAccessToken())
    }

    @Test
    fun premiumStatusIsKeptAndToldToEveryListener() {
        val heard = listen()
        app.updatePremiumStatus(PremiumStatus.PREMIUM)
        app.updatePremiumStatus(PremiumStatus.PREMIUM)

        // Listeners hear each update, even an unchanged one, and the status survives a restart.
        assertEquals(listOf(PremiumStatus.NOT_PREMIUM, PremiumStatus.PREMIUM, PremiumStatus.PREMIUM), heard)
        // Mode 0 is Context.MODE_PRIVATE. The default of false means a missing key fails the
        // check, so the flag must really have been written.
        assertTrue(app.getSharedPreferences("application_prefs", 0).getBoolean("is_premium", false))
    }

    @Test
    fun aStorePurchaseIsVerifiedAtTheStartAndStaysPremiumOnTheNext() {
        // A signed-in account exists before MainActivity starts. The Task this call returns is not
        // awaited here.
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("buyer@example.com", "secret-1")
        // The store stand-in holds no purchase but the one that this test puts there.
        BillingClient.owned.add(Purchase(listOf("premium_simple"), "token-1", Purchase.PurchaseState.PURCHASED, true))
        try {
            val heard = listen()
            val first = Robolectric.buildActivity(MainActivity::class.java).setup()
            // Calling heard.last() cannot throw, because listen() already holds the initial
            // status.
            idleUntil { heard.last() == PremiumStatus.PREMIUM }
            assertEquals(PremiumStatus.PREMIUM, heard.last())

            // The next start finds the backend's record of the same purchase.
            first.get().finish()
            first.pause().stop().destroy()
            // Resetting to NOT_PREMIUM means the PREMIUM heard after the second start cannot be
            // left over from the first one.
            app.updatePremiumStatus(PremiumStatus.NOT_PREMIUM)
            Robolectric.buildActivity(MainActivity::class.java).setup()
            idleUntil { heard.last() == PremiumStatus.PREMIUM }
            assertEquals(PremiumStatus.PREMIUM, heard.last())
        } finally {
            // These run in finally, so even a failed assertion leaves no owned purchase and no
            // signed-in user behind.
            BillingClient.owned.clear()
            FirebaseAuth.getInstance().signOut()
        }
    }
}
