/*
 * Sets up app-wide services at start-up and keeps one premium flag that screens can observe.
 * onCreate initializes Firebase and the service locator, restores the saved flag, registers a
 * lifecycle tracker and defers messaging setup by 500 ms. The billing and purchase sync managers
 * are built lazily on first use. Sync results flow through premiumListener into
 * updatePremiumStatus, which stores the flag in memory and preferences and pushes it to registered
 * listeners.
 */
package greenbits.moviepal.conf

import app.di.PremiumStatusListener
import app.di.RemoteConfigDefaults
import app.di.ServiceLocator
import app.firebase.TokenRefresher
import app.lorlavo.support.AppUtils.applyTheme
import billing2.PurchaseSyncManager
import greenbits.moviepal.R
import greenbits.lorlavo.feature.premium.BillingManager
import premium.PremiumStatus
import purchases.PurchaseStateListener

import android.app.Activity
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper

import com.android.billingclient.api.BillingClient
import com.google.firebase.FirebaseApp
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.remoteconfig.FirebaseRemoteConfig

class Application : android.app.Application() {
    /**
     * Null until loadPremiumStatus runs in onCreate; after that only non-null values are assigned,
     * which the !! reads in addPremiumListener and updatePremiumStatus depend on.
     */
    private var premiumStatus: PremiumStatus? = null
    companion object {
        /**
         * Builds a BillingClient with pending purchases enabled and wires in the new manager's
         * purchasesUpdatedListener, then hands the client to initialize; inside apply, both calls
         * target the new BillingManager.
         */
        private fun createBillingManager(app: Application):BillingManager{
            return BillingManager().apply {
                val mPurchasesUpdatedListener = purchasesUpdatedListener()
                val clientBuilder = BillingClient.newBuilder(app.applicationContext)
                val billingClient = clientBuilder.enablePendingPurchases()
                    .setListener(mPurchasesUpdatedListener)
                    .build()
                initialize(billingClient)
            }
        }
        private fun initMessaging(app: Application) {
            val auth = FirebaseAuth.getInstance()
            val messaging = FirebaseMessaging.getInstance()

            val tokenRefresher = TokenRefresher(app, auth, messaging)

            ServiceLocator.instance.remoteRepository.observeAuth()
        }
        /**
         * Attaching premiumListener routes the sync manager's onPremium and onNotPremium results
         * into updatePremiumStatus.
         */
        private fun initAccountManager(application: Application): PurchaseSyncManager {
            val accountManager = application.createAccountManager()
            accountManager.setListener(application.premiumListener)
            return accountManager
        }
    }
    private  fun createAccountManager(): PurchaseSyncManager {
        val user = FirebaseAuth.getInstance()
        val billingManager = getBillingManager()
        val remoteDataSource = movies.MovieServiceHolder.movieService
        return PurchaseSyncManager(user, billingManager,remoteDataSource)
    }
    /**
     * Created on the first getBillingManager call; NONE mode takes no lock around that first
     * creation.
     */
    private val billingManager : Lazy<BillingManager> = lazy(LazyThreadSafetyMode.NONE) {
        createBillingManager(this)
    }
    private val accountManager :Lazy<PurchaseSyncManager> = lazy(LazyThreadSafetyMode.NONE){
        initAccountManager(this)
    }
    /**
     * Duplicates are allowed: a listener added twice is notified twice, and one
     * removePremiumListener call drops only one copy.
     */
    private val listeners = ArrayList<PremiumStatusListener>()
    private val premiumListener = object : PurchaseStateListener {
        override fun onPremium() {
            updatePremiumStatus(PremiumStatus.PREMIUM)
        }

        override fun onNotPremium() {
            updatePremiumStatus(PremiumStatus.NOT_PREMIUM)
        }
    }
    /**
     * Turns analytics collection off only when the signed-in user's email equals a fixed value;
     * with nobody signed in the email is null and nothing changes.
     */
    private fun disableAnalyticsForDeveloper() {
        val myEmail = "owner@example.com"
        val loggedInUserEmail = FirebaseAuth.getInstance().currentUser?.email
        if (myEmail == loggedInUserEmail) {
            val analytics = FirebaseAnalytics.getInstance(this)
            analytics.setAnalyticsCollectionEnabled(false)
        }
    }
    private fun getPremiumStatus(): PremiumStatus? {
        return premiumStatus
    }
    /**
     * Notification channels exist only from API 26, so older devices skip this; the channel id is
     * read from the name string and the shown name from the description string.
     */
    private fun createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channelId = getString(R.string.notification_channel_name)
            val channelName = getString(R.string.notification_channel_description)
            val importance = NotificationManager.IMPORTANCE_DEFAULT
            val channel = NotificationChannel(channelId, channelName, importance)
            val notificationManager =
                getSystemService(NotificationManager::class.java)!!
            notificationManager.createNotificationChannel(channel)
        }
    }
    fun getBillingManager():BillingManager{
        return billingManager.value
    }
    fun refreshAccountState(){
        accountManager.value.syncPurchases()
    }
    /**
     * Sends the current status to the new listener at once, so it need not wait for the next
     * change; loadPremiumStatus must already have run.
     */
    fun addPremiumListener(listener: PremiumStatusListener){
        listeners.add(listener)
        listener.onPremiumStatusChanged(getPremiumStatus()!!)
    }
    fun removePremiumListener(listener: PremiumStatusListener):Boolean{
        return listeners.remove(listener)
    }
    /**
     * Firebase is initialized before the service locator and the other Firebase calls, and the
     * premium flag is restored before any activity exists to register a listener.
     */
    override fun onCreate() {
        super.onCreate()
        FirebaseApp.initializeApp(this)
        ServiceLocator.instance.initialize(this)
        applyTheme(this)
        loadPremiumStatus()
        registerActivityLifecycleCallbacks(ActivityLifecycleTracker())
        createNotificationChannel()
        disableAnalyticsForDeveloper()
        FirebaseRemoteConfig.getInstance().setDefaultsAsync(RemoteConfigDefaults.defaults())

        Handler(Looper.getMainLooper()).postDelayed({
            initMessaging(this)
        }, 500)
    }

    /**
     * Counts activities created from scratch. On a cold launch the count goes from 0 to 1 and a
     * purchase sync runs; a second activity makes it 2 with no sync; an activity recreated after
     * rotation has a saved bundle and is not counted.
     */
    private inner class ActivityLifecycleTracker : android.app.Application.ActivityLifecycleCallbacks{
        private var activityCount = 0
        override fun onActivityCreated(activity: Activity, bundle: Bundle?) {
            if (bundle == null) {
                activityCount++
                if (activityCount == 1) {
                    refreshAccountState()
                }
            }
        }

        override fun onActivityDestroyed(activity: Activity) {
            // Only finishing activities are subtracted, mirroring how recreations are skipped on
            // creation; the >0 check keeps the count at least 0, so the next fresh activity after
            // it returns to 0 syncs again.
            if(activity.isFinishing && activityCount > 0)
                activityCount--
        }

        override fun onActivitySaveInstanceState(activity: Activity, bundle: Bundle) {
        }

        override fun onActivityStarted(activity: Activity) {
        }

        override fun onActivityResumed(activity: Activity) {
        }

        override fun onActivityPaused(activity: Activity) {
        }

        override fun onActivityStopped(activity: Activity) {
        }

    }

    override fun onTerminate() {
        getBillingManager().endConnection()
        super.onTerminate()
    }

    fun updatePremiumStatus(newStatus: PremiumStatus){
        premiumStatus = newStatus
        savePremiumStatus(newStatus)
        listeners.forEach { it.onPremiumStatusChanged(getPremiumStatus()!!) }
    }
    /**
     * A missing key reads as false, so a fresh install starts as NOT_PREMIUM.
     */
    private fun loadPremiumStatus(){
        val prefs = getSharedPreferences("application_prefs",Context.MODE_PRIVATE)
        val value = prefs.getBoolean("is_premium",false)
        premiumStatus = if(value) PremiumStatus.PREMIUM else PremiumStatus.NOT_PREMIUM
    }
    /**
     * Writes PREMIUM as true and any other status as false under the key loadPremiumStatus reads;
     * apply writes asynchronously.
     */
    private fun savePremiumStatus(status: PremiumStatus){
        val prefs = getSharedPreferences("application_prefs",Context.MODE_PRIVATE).edit()
        prefs.putBoolean("is_premium",status == PremiumStatus.PREMIUM).apply()
    }
}
