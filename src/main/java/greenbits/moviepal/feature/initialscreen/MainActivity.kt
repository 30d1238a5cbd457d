/*
 * Runs the app's main screen: a navigation drawer, a toolbar and a bottom navigation bar that
 * switches a five-page ViewPager2 without animation. onCreate wires the views in a fixed order
 * (toolbar and drawer, navigation view, analytics, header links, first-run drawer, bottom
 * navigation, then the view model), and the view model's user LiveData redraws the avatar in the
 * drawer header. Premium status comes through a listener added in onResume and removed in onPause,
 * and is stored in premiumStatus for showPremium and the drawer handler. Back first returns to the
 * start tab chosen in preferences and only then leaves the screen.
 */
package greenbits.moviepal.feature.initialscreen

import compat.ElevationCompat
import navigation.NavigationBarProvider
import navigation.ToolbarProvider
import app.trakt.StartScreenPreferences
import app.trakt.TraktAuthRepository
import app.di.PremiumStatusListener
import app.di.ServiceLocator
import app.model.TraktUser
import app.lorlavo.support.AnalyticsLogger
import app.lorlavo.support.AppHelper
import app.lorlavo.support.AppUtils
import app.lorlavo.support.DensityUtils
import app.lorlavo.support.UserSync
import app.ui.recordLaunch
import app.ui.RatePromptStorage
import app.mitavel.DiscoverFragment
import app.listings.ListingsFragment
import app.tabs.TabbedFragment
import app.ui.watchlist.WatchlistFragment
import selvalor.SelvaLorFragment
import pager.PagerFragmentAdapter
import purchase.PremiumPurchaseFragment
import premium.view.PremiumFragment
import premium.PremiumStatus

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.Toast

import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.preference.PreferenceManager
import androidx.viewpager2.widget.ViewPager2

import com.bumptech.glide.Glide
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.navigation.NavigationView
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.FirebaseDatabase

import de.hdodenhof.circleimageview.CircleImageView

import greenbits.moviepal.R
import greenbits.moviepal.conf.Application
import greenbits.moviepal.feature.curated_lists.activity.view.CuratedListsActivity
import greenbits.moviepal.feature.customlists.view.CustomListsActivity
import greenbits.moviepal.feature.favoritelists.view.FavoriteListsActivity
import greenbits.moviepal.feature.hiddenmovies.activity.view.HiddenMoviesActivity
import greenbits.moviepal.feature.history.history.HistoryActivity
import greenbits.moviepal.feature.integration.trakt.oauth.view.IntegrateTraktOAuthActivity
import greenbits.moviepal.feature.recommendations.recommendations.RecommendationsActivity
import greenbits.moviepal.feature.settings.view.SettingsActivity
import greenbits.moviepal.feature.traktuserprofile.view.UserProfileActivity

import java.time.LocalDate
import java.util.function.Consumer

/**
 * Also hands its toolbar and bottom bar to other code through the two provider interfaces, so
 * those getters are only valid once onCreate has assigned the views.
 */
class MainActivity : AppCompatActivity(), NavigationView.OnNavigationItemSelectedListener, PremiumStatusListener, NavigationBarProvider, ToolbarProvider {

    /**
     * Starts as NOT_PREMIUM and changes only when the application calls the listener, which is
     * registered only between onResume and onPause.
     */
    private var premiumStatus = PremiumStatus.NOT_PREMIUM


    /**
     * Only records the value; showPremium and the go_premium drawer branch read it later.
     */
    override fun onPremiumStatusChanged(premiumStatus: PremiumStatus) {
        this.premiumStatus = premiumStatus
    }

    /**
     * Assigned in initViewModel, which onCreate calls after setupBottomNavigation and before
     * observeUser.
     */
    private lateinit var viewModel: MainScreenViewModel
    private lateinit var analytics: FirebaseAnalytics
    private lateinit var toolbar: Toolbar
    private lateinit var navigationView: NavigationView
    private lateinit var drawerLayout: DrawerLayout
    /**
     * Assigned inside setupBottomNavigation; the select…Tab helpers, getNavigationBar and
     * onBackPressed all rely on that having run.
     */
    private lateinit var bottomNavigationView: BottomNavigationView
    /**
     * The same remoteRepository instance that initViewModel passes to the view model factory.
     */
    private lateinit var dataRepository: TraktAuthRepository
    /**
     * Resolved on first use from the LiveData observer on the main thread, hence no locking; first
     * use reads navigationView, so it must come after onCreate assigns that field.
     */
    private val avatarView: CircleImageView by lazy(LazyThreadSafetyMode.NONE) { findAvatarView() }
    /**
     * Wraps the default shared preferences; setupBottomNavigation and onBackPressed both read the
     * start tab from it.
     */
    private val preferenceStore: StartScreenPreferences by lazy(LazyThreadSafetyMode.NONE) {
        val rawPreferenceStore = PreferenceManager.getDefaultSharedPreferences(this@MainActivity)
        StartScreenPreferences(rawPreferenceStore)
    }

    /**
     * The factory gets the service locator's remote repository and event dispatcher;
     * ViewModelProvider scoped to this activity returns the same instance after a configuration
     * change.
     */
    private fun initViewModel() {
        val serviceLocator = ServiceLocator.instance
        val factory = MainScreenViewModel.Factory(
            serviceLocator.remoteRepository, serviceLocator.eventDispatcher
        )
        viewModel =
            ViewModelProvider(this@MainActivity, factory).get(MainScreenViewModel::class.java)
    }

    /**
     * Four states: null hides the avatar; success with a user loads the picture and opens the
     * profile on tap; success with null shows a placeholder that opens the OAuth screen; failure
     * shows an error icon whose tap asks for a refresh.
     */
    private fun updateAvatar(traktUser: Result<TraktUser?>?) {
        val avatar = avatarView
        if (traktUser == null) {
            avatar.visibility = View.GONE
            return
        }
        avatar.visibility = View.VISIBLE
        if (traktUser.isSuccess) {
            val user = traktUser.getOrThrow()
            if (user != null) {
                // The same view can go from placeholder or error state to a real user, so the
                // white tint and old drawable are cleared before Glide loads the picture.
                avatar.colorFilter = null
                avatar.setImageDrawable(null)
                // A 1 dp border converted to pixels; the placeholder and error branches set it
                // back to 0.
                avatar.setBorderWidth(DensityUtils.dpToPx(resources, 1f))
                Glide.with(this@MainActivity)
                    .load(user.avatarUrl)
                    .into(avatar)
                // The loaded user is passed under the "trakt_user" extra.
                avatar.setOnClickListener {
                    @Suppress("DEPRECATION")
                    startActivity(Intent(this@MainActivity, UserProfileActivity::class.java).putExtra("trakt_user", user))
                    analytics.logEvent("own_user_profile_opened", null)
                }
            } else {
                // Placeholder branch: white-tinted icon, no border, tap starts the OAuth
                // integration screen.
                avatar.setColorFilter(ContextCompat.getColor(this@MainActivity, android.R.color.white))
                avatar.setImageDrawable(ContextCompat.getDrawable(this@MainActivity, R.drawable.nav_drawer_radarr))
                avatar.setBorderWidth(0)
                avatar.setOnClickListener {
                    startActivity(Intent(this@MainActivity, IntegrateTraktOAuthActivity::class.java))
                    // Logs the same event name as the profile branch above.
                    analytics.logEvent("own_user_profile_opened", null)
                }
            }
        } else {
            avatar.setColorFilter(ContextCompat.getColor(this@MainActivity, android.R.color.white))
            avatar.setImageDrawable(ContextCompat.getDrawable(this@MainActivity, R.drawable.ic_error))
            avatar.setBorderWidth(0)
            // Tapping calls refresh; any new value on userLiveData goes back through observeUser
            // into this method.
            avatar.setOnClickListener { viewModel.refresh() }
        }
    }

    private fun observeUser() {
        // Bound to the activity lifecycle, so each emission while active redraws the avatar.
        viewModel.userLiveData.observe(this@MainActivity) { user ->
            updateAvatar(user)
        }
    }

    private fun openMitaVel() {
        val intent = Intent(this, CuratedListsActivity::class.java)
        startActivity(intent)
    }

    private fun openCustomLists() {
        val intent = Intent(this, CustomListsActivity::class.java)
        startActivity(intent)
    }

    /**
     * Setting selectedItemId fires the bottom navigation listener, so page, title, elevation and
     * analytics change as if the tab were tapped; the other select…Tab helpers work the same way.
     */
    private fun selectDiscoverTab() {
        bottomNavigationView.selectedItemId = R.id.discover_nav_item
    }

    private fun openFavoriteLists() {
        val intent = Intent(this, FavoriteListsActivity::class.java)
        startActivity(intent)
    }

    private fun openHiddenMovies() {
        val intent = Intent(this, HiddenMoviesActivity::class.java)
        startActivity(intent)
    }

    private fun openHistory() {
        val intent = Intent(this, HistoryActivity::class.java)
        startActivity(intent)
    }

    /**
     * A PREMIUM status opens the purchase details dialog directly; otherwise the features dialog
     * is shown, and its listener opens the same purchase details dialog.
     */
    private fun showPremium() {
        if (premiumStatus == PremiumStatus.PREMIUM) {
            PremiumPurchaseFragment.newInstance()
                .show(supportFragmentManager, "premium_purchase_details_fragment")
            return
        }
        val premiumFragment = PremiumFragment.newInstance()
        premiumFragment.show(supportFragmentManager, "premium_features_fragment")
        premiumFragment.setListener {
            PremiumPurchaseFragment.newInstance()
                    .show(supportFragmentManager, "premium_purchase_details_fragment")
        }
    }

    private fun openRecommendations() {
        val intent = Intent(this, RecommendationsActivity::class.java)
        startActivity(intent)
    }

    private fun selectSelvaLorTab() {
        bottomNavigationView.selectedItemId = R.id.shared_lists_nav_item
    }

    private fun selectWatchlistTab() {
        bottomNavigationView.selectedItemId = R.id.watchlist_nav_item
    }

    private fun showDrawerOnFirstRun() {
        // The flag lives in a private preference file and defaults to true, so on a fresh install
        // the drawer opens once and the flag is then written as false asynchronously by apply.
        val prefs = getSharedPreferences("main_activity_shared_preferences", Context.MODE_PRIVATE)
        val isFirstTimeShown = prefs.getBoolean("is_first_time_shown", true)
        if (isFirstTimeShown) {
            val left = 8388611 // GravityCompat.START
            drawerLayout.openDrawer(left)
            val editor = prefs.edit()
            editor.putBoolean("is_first_time_shown", false)
            editor.apply()
        }
    }

    /**
     * Loads the stored rate-prompt state, records today's launch in it and saves it back; onCreate
     * calls this on every creation, including recreation after a configuration change.
     */
    private fun scheduleDailyUpdate() {
        val storedState = RatePromptStorage.loadState(this)
        val today = LocalDate.now()
        val updated = storedState.recordLaunch(today)
        RatePromptStorage.saveState(updated, this)
    }

    private fun trackThemeChoice() {
        // Night mode yes, no and follow-system map to "night", "day" and "follow_system"; any
        // other mode sets the property to null. It runs on every resume, so a theme change made
        // elsewhere is picked up on return.
        val dayNightMode: Int = AppCompatDelegate.getDefaultNightMode()
        val themeMode: String? = when (dayNightMode) {
            AppCompatDelegate.MODE_NIGHT_YES -> "night"
            AppCompatDelegate.MODE_NIGHT_NO -> "day"
            AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM -> "follow_system"
            else -> null
        }
        analytics.setUserProperty("Theme", themeMode)
    }

    private fun setupBottomNavigation() {

        var viewPager = findViewById<ViewPager2>(R.id.view_pager)
        // Page positions are 0 listings, 1 discover, 2 tabbed, 3 watchlist, 4 SelvaLor; the
        // setCurrentItem calls in the listener below use these numbers, so both places must change
        // together.
        viewPager.adapter = object : PagerFragmentAdapter(this@MainActivity) {
            override fun getItemCount(): Int {
                return 5
            }

            override fun createFragment(position: Int): Fragment {
                return when (position) {
                    0 -> ListingsFragment()
                    1 -> DiscoverFragment()
                    2 -> TabbedFragment()
                    3 -> WatchlistFragment()
                    4 -> SelvaLorFragment()
                    else -> SelvaLorFragment()
                }
            }
        }
        // Swiping is turned off, so pages change only through the bottom navigation.
        viewPager.isUserInputEnabled = false


        val appBarLayout= findViewById<AppBarLayout>(R.id.app_bar_layout)

        bottomNavigationView = findViewById(R.id.bottom_navigation)
        // A one-element array lets the lambdas below read an elevation that is filled in later
        // inside the post block.
        val initialElevation = FloatArray(1)
        // The watchlist tab shows the app bar without elevation
        val appBarElevationListener = Consumer<Int> { itemId ->
            if (itemId == R.id.watchlist_nav_item) {
                ElevationCompat.setElevation(appBarLayout, 0f)
            } else {
                ElevationCompat.setElevation(appBarLayout, initialElevation[0])
            }
        }
        // Any id without a title here throws, so a new bottom menu item needs a branch in this
        // block too.
        val titleUpdater = Consumer<Int> { itemId ->
            when (itemId) {
                R.id.watchlist_nav_item -> setTitle(R.string.watchlist_nav_item_title)
                R.id.discover_nav_item -> setTitle(R.string.discover_nav_item_title)
                R.id.calendar_nav_item -> setTitle(R.string.calendar_nav_item_title)
                R.id.listings_nav_item -> setTitle(R.string.listings_nav_item_title)
                R.id.shared_lists_nav_item -> setTitle(R.string.shared_lists_nav_item_title)
                else -> throw RuntimeException("Unhandled item ID $itemId")
            }
        }
        // Elevation and title are applied before the id is matched, so they run for every
        // selection ahead of the page switch.
        bottomNavigationView.setOnNavigationItemSelectedListener { item ->
            appBarElevationListener.accept(item.itemId)
            titleUpdater.accept(item.itemId)
            when (item.itemId) {
                R.id.discover_nav_item -> {
                    AnalyticsLogger.logEvent(analytics, "discover_selected", "bottom-nav")
                    viewPager.setCurrentItem(1, false)
                    return@setOnNavigationItemSelectedListener true
                }
                // The calendar item shows page 2, which is the TabbedFragment.
                R.id.calendar_nav_item -> {
                    AnalyticsLogger.logEvent(analytics, "calendar_selected", "bottom-nav")
                    viewPager.setCurrentItem(2, false)
                    return@setOnNavigationItemSelectedListener true
                }
                R.id.shared_lists_nav_item -> {
                    AnalyticsLogger.logEvent(analytics, "shared_lists_selected", "bottom-nav")
                    viewPager.setCurrentItem(4, false)
                    return@setOnNavigationItemSelectedListener true
                }
                R.id.watchlist_nav_item -> {
                    AnalyticsLogger.logEvent(analytics, "watchlist_selected", "bottom-nav")
                    viewPager.setCurrentItem(3, false)
                    return@setOnNavigationItemSelectedListener true
                }
                // Listings switches to page 0 without logging an analytics event, unlike the other
                // tabs.
                R.id.listings_nav_item -> {
                    viewPager.setCurrentItem(0, false)
                    return@setOnNavigationItemSelectedListener true
                }
                else -> return@setOnNavigationItemSelectedListener false
            }
        }

        // Start on the screen chosen in the preferences
        bottomNavigationView.selectedItemId = preferenceStore.getInitialScreen().menuId
        // Runs after the work already queued on the view; it stores the app bar elevation read at
        // that time and reapplies elevation and title for whichever item is selected then.
        bottomNavigationView.post {
            initialElevation[0] = ElevationCompat.getElevation(appBarLayout)
            appBarElevationListener.accept(bottomNavigationView.selectedItemId)
            titleUpdater.accept(bottomNavigationView.selectedItemId)
        }
    }

    private fun setupFacebookLink() {
        // The links sit in the drawer's first header view; the event is logged only when
        // startActivity succeeds, and a missing app to open the page shows a toast instead.
        val header = navigationView.getHeaderView(0)
        val facebookLink: View = header.findViewById(R.id.facebook_icon)
        facebookLink.setOnClickListener {
            try {
                @Suppress("DEPRECATION")
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/example.page")))
                analytics.logEvent("visit_facebook_page", null)
            } catch (e: ActivityNotFoundException) {
                Toast.makeText(this, R.string.no_browser_found_toast, Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun setupTwitterLink() {
        // Same pattern as the other header link, with its own event name.
        val header = navigationView.getHeaderView(0)
        val twitterLink: View = header.findViewById(R.id.twitter_icon)
        twitterLink.setOnClickListener {
            try {
                @Suppress("DEPRECATION")
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/example_app")))
                analytics.logEvent("visit_twitter_page", null)
            } catch (e: ActivityNotFoundException) {
                Toast.makeText(this, R.string.no_browser_found_toast, Toast.LENGTH_SHORT).show()
            }
        }
    }

    override fun getToolbar(): Toolbar {
        return toolbar
    }

    /**
     * Looks up the profile image in the drawer's first header view; reached only through the lazy
     * avatarView.
     */
    private fun findAvatarView(): CircleImageView {
        val header = navigationView.getHeaderView(0)
        val profileImage: CircleImageView = header.findViewById(R.id.profile_image)
        return profileImage
    }

    override fun getNavigationBar(): View {
        return bottomNavigationView
    }


    /**
     * Closes the start-side drawer first for every item, then acts on it; it returns true for all
     * items, including ones with no branch.
     */
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        val leftDrawer = 8388611 // GravityCompat.START
        drawerLayout.closeDrawer(leftDrawer)
        when (item.itemId) {
            R.id.curated_lists -> {
                openMitaVel()
                AnalyticsLogger.logEvent(analytics, "curated_lists_selected", "drawer")
            }
            R.id.custom_lists -> {
                openCustomLists()
                // Some events are logged with "drawer" as the second argument and some with null,
                // as written per branch.
                AnalyticsLogger.logEvent(analytics, "custom_lists_selected", null)
            }
            R.id.navigation_discover -> {
                selectDiscoverTab()
                AnalyticsLogger.logEvent(analytics, "discover_selected", "drawer")
            }
            R.id.favorite_lists -> {
                openFavoriteLists()
                AnalyticsLogger.logEvent(analytics, "favorite_lists_selected", null)
            }
            R.id.feedback -> {
                // Feedback and the privacy policy both open an external page with no analytics
                // event, and show a toast when no app can handle the intent.
                val intent = Intent(Intent.ACTION_VIEW)
                @Suppress("SpellCheckingInspection")
                intent.data = Uri.parse("https://forms.gle/exampleform")
                try {
                    startActivity(intent)
                } catch (e: ActivityNotFoundException) {
                    Toast.makeText(this, R.string.no_browser_found_toast, Toast.LENGTH_SHORT).show()
                }
            }
            R.id.hidden_movies -> {
                openHiddenMovies()
                AnalyticsLogger.logEvent(analytics, "hidden_movies_selected", null)
            }
            R.id.movies_seen -> {
                openHistory()
                AnalyticsLogger.logEvent(analytics, "movies_seen_selected", null)
            }
            R.id.go_premium -> {
                // The event is logged after the dialog is shown and only when the stored status is
                // NOT_PREMIUM.
                showPremium()
                if (premiumStatus == PremiumStatus.NOT_PREMIUM) {
                    AnalyticsLogger.logEvent(analytics, "premium_selected", "drawer")
                }
            }
            R.id.navigation_privacy_policy -> {
                val intent = Intent(Intent.ACTION_VIEW)
                intent.data = Uri.parse("https://app-site.example/privacy_policy.html")
                try {
                    startActivity(intent)
                } catch (e: ActivityNotFoundException) {
                    Toast.makeText(this, R.string.no_browser_found_toast, Toast.LENGTH_SHORT).show()
                }
            }
            R.id.recommendations -> {
                openRecommendations()
                analytics.logEvent("recommendations_selected", null)
            }
            R.id.settings -> {
                // Fully qualified, but this is the same SettingsActivity class that is imported
                // above.
                val intent = Intent(this, greenbits.moviepal.feature.settings.view.SettingsActivity::class.java)
                startActivity(intent)
            }
            R.id.shared_lists -> {
                selectSelvaLorTab()
                AnalyticsLogger.logEvent(analytics, "shared_lists_selected", null)
            }
            R.id.watchlist -> {
                selectWatchlistTab()
                AnalyticsLogger.logEvent(analytics, "watchlist_selected", null)
            }
            else -> {}
        }
        return true
    }

    /**
     * If the preferred tab is Discover and Watchlist is showing, the first back press selects
     * Discover through the listener; only a back press made on the preferred tab runs the default
     * back behaviour.
     */
    override fun onBackPressed() {
        val userPreferredItem = preferenceStore.getInitialScreen().menuId
        val currentItem = bottomNavigationView.selectedItemId
        if (currentItem == userPreferredItem) {
            super.onBackPressed()
        } else {
            bottomNavigationView.selectedItemId = userPreferredItem
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // The content view must be set before any findViewById below.
        setContentView(R.layout.activity_main)
        // Singletons are reset only on a fresh start, not when the activity is recreated with
        // saved state.
        if (savedInstanceState == null) {
            AppUtils.resetSingletons()
        }
        toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        drawerLayout = findViewById(R.id.drawer_layout)
        // The toggle ties the toolbar's drawer button to the drawer, and syncState sets the icon
        // to match the drawer's current state.
        val toggle = ActionBarDrawerToggle(this, drawerLayout, getToolbar(), 0, 0)
        drawerLayout.addDrawerListener(toggle)
        toggle.syncState()
        // navigationView has to be assigned before the header link setup and before the first read
        // of avatarView.
        navigationView = findViewById(R.id.nav_view)
        navigationView.setNavigationItemSelectedListener(this)
        val mAuth = FirebaseAuth.getInstance()
        analytics = FirebaseAnalytics.getInstance(this)
        dataRepository = ServiceLocator.instance.remoteRepository
        // Being offline only shows a long toast; setup continues anyway.
        if (!AppHelper.isNetworkAvailable(this)) {
            Toast.makeText(this, getString(R.string.user_is_offline), Toast.LENGTH_LONG).show()
        }
        val currentUser = mAuth.currentUser
        // Syncs the user to the database only when a Firebase user is signed in.
        if (currentUser != null) {
            UserSync.syncUser(FirebaseDatabase.getInstance(), currentUser)
        }
        setupFacebookLink()
        setupTwitterLink()
        showDrawerOnFirstRun()
        // Bottom navigation comes before the view model, and observeUser comes after initViewModel
        // because it reads viewModel.
        setupBottomNavigation()
        initViewModel()
        observeUser()

        scheduleDailyUpdate()

    }

    /**
     * The listener is removed before super.onPause, so status changes while paused are not stored
     * here until onResume adds the listener again.
     */
    override fun onPause() {
        (application as Application).removePremiumListener(this)

        super.onPause()
    }


    override fun onResume() {
        super.onResume() // Always call the superclass method first
        // Rebuilds the options menu and re-registers the premium listener on every resume.
        invalidateOptionsMenu()
        (application as Application).addPremiumListener(this)
        trackThemeChoice()
    }

    companion object
}
