/*
 * Builds a settings screen from one preference XML and connects its preferences to the app's
 * account, Trakt, subscription, region and start-screen state. onCreatePreferences fills the
 * repository fields and then uses the root key of the screen being shown to run only the setup
 * methods whose preferences exist on that screen. The two account switches never flip themselves:
 * they either start an activity or ask for confirmation, and their checked state is set later in
 * the dialog callback or in onActivityResult, matched by request codes 1 and 2. Region and
 * start-screen choices keep their summaries in step with the stored value, and the root screen's
 * account count is refreshed on each resume.
 */
package app.settings

import android.app.Activity
import android.content.Intent
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.os.Bundle
import android.widget.Toast
import androidx.annotation.ColorInt
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import androidx.core.content.res.ResourcesCompat
import androidx.credentials.ClearCredentialStateRequest
import androidx.credentials.exceptions.ClearCredentialException
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceManager
import androidx.preference.SwitchPreference
import app.countries.CountriesFragment
import app.di.ServiceLocator
import app.lorlavo.support.AnalyticsLogger
import app.lorlavo.support.AppUtils
import premium.PremiumStatus
import app.subscription.SubscriptionViewModel
import app.trakt.StartScreenPreferences
import app.trakt.TraktAuthRepository
import app.trakt.WatchRegionStore
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.installations.FirebaseInstallations
import greenbits.moviepal.R
import greenbits.moviepal.conf.Application
import greenbits.moviepal.feature.integration.trakt.oauth.view.IntegrateTraktOAuthActivity
import greenbits.moviepal.feature.login.view.LoginActivity
import greenbits.moviepal.feature.settings.view.SettingsActivity
import java.util.Locale
import kotlinx.coroutines.launch

class SettingsFragment : PreferenceFragmentCompat() {

    private val auth = FirebaseAuth.getInstance()
    /**
     * These lateinit fields are assigned in onCreatePreferences, so every other method relies on
     * that call having run first.
     */
    private lateinit var traktStoreRepository: TraktAuthRepository
    private lateinit var settingsRepository: WatchRegionStore
    private lateinit var initialScreenRepository: StartScreenPreferences
    private lateinit var analytics: FirebaseAnalytics

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        analytics = FirebaseAnalytics.getInstance(requireContext())
        traktStoreRepository = ServiceLocator.remoteRepository
        settingsRepository = ServiceLocator.preferencesRepository
        // This is built over the preference manager's SharedPreferences, which must be non-null
        // here.
        initialScreenRepository = StartScreenPreferences(preferenceManager.sharedPreferences!!)
        // Passing rootKey inflates only the nested screen with that key, or the whole tree when it
        // is null. The setup calls are split the same way because each one looks up, with !!,
        // preferences that exist only on its own screen.
        setPreferencesFromResource(R.xml.settings, rootKey)

        if (rootKey == null) {
            setupSubscriptionPreference()
            setupAboutPreference()
        } else if (rootKey == getString(R.string.pref_integration_screen)) {
            setupAccountPreference()
            setupTraktPreference()
        } else if (rootKey == getString(R.string.pref_settings_screen)) {
            setupRegionPreference()
            setupLanguagePreference()
        }
    }

    private fun setupAccountPreference() {
        // The !! and the cast require the XML to declare this key as a SwitchPreference on the
        // integration screen.
        val accountPreference = preferenceScreen.findPreference<Preference>(requireContext().getString(R.string.pref_account_switch))!! as SwitchPreference
        accountPreference.isChecked = auth.currentUser != null
        // Returning false below rejects the toggle, so the switch keeps its state until the dialog
        // or onActivityResult sets it.
        accountPreference.setOnPreferenceChangeListener { preference, _ ->
            if (auth.currentUser != null) {
                confirmAction(accountPreference, R.string.are_you_sure_to_logout) {
                    signOut()
                    AppUtils.resetSingletons()
                }
            } else {
                // onActivityResult matches request code 1 to re-read the sign-in state.
                startActivityForResult(Intent(requireContext(), LoginActivity::class.java), 1)
            }
            false
        }
    }

    /**
     * Only the positive button runs onConfirm and then unchecks the switch. Cancel leaves the
     * switch checked, because the change listener has already refused the toggle.
     */
    private fun confirmAction(preference: SwitchPreference, @StringRes message: Int, onConfirm: () -> Unit) {
        val builder = AlertDialog.Builder(requireContext())
        builder.setMessage(message)
                .setPositiveButton(R.string.ok) { _, _ ->
                    onConfirm()
                    preference.isChecked = false
                }
                .setNegativeButton(R.string.cancel, null)
        builder.show()
    }

    private fun setupTraktPreference() {
        val traktPreference = preferenceScreen.findPreference<Preference>(requireContext().getString(R.string.pref_trakt_switch))!! as SwitchPreference
        // The account counts as connected when a Trakt access token is stored. The listener uses
        // the same test to decide between disconnecting and starting OAuth.
        traktPreference.isChecked = traktStoreRepository.getAccessToken() != null

        traktPreference.setOnPreferenceChangeListener { preference, _ ->
            if (traktStoreRepository.getAccessToken() != null) {
                confirmAction(traktPreference, R.string.are_you_sure_disconnect_account) {
                    traktStoreRepository.logout()
                    AppUtils.resetSingletons()
                }
            } else {
                AnalyticsLogger.logEvent(analytics, "integrate_with_trakt_selected", null)
                val traktIntent = Intent(requireContext(), IntegrateTraktOAuthActivity::class.java)
                // onActivityResult matches request code 2.
                startActivityForResult(traktIntent, 2)
            }
            false
        }
    }

    private fun setupAboutPreference() {
        // This tints the preference keyed by pref_settings_screen, which appears on the root
        // screen.
        val aboutPreference = preferenceScreen.findPreference<Preference>(getString(R.string.pref_settings_screen))!!
        val aboutIcon = ResourcesCompat.getColor(resources, R.color.blue, requireContext().theme)
        applyTint(aboutPreference, aboutIcon)
    }

    private fun setupSubscriptionPreference() {
        val subscriptionPreference = preferenceScreen.findPreference<Preference>(getString(R.string.pref_subscription_key))!!
        val subscriptionIcon = ResourcesCompat.getColor(resources, R.color.blue, requireContext().theme)
        applyTint(subscriptionPreference, subscriptionIcon)
        // The listener consumes the click and shows CountriesFragment as a dialog on the
        // activity's fragment manager.
        subscriptionPreference.setOnPreferenceClickListener {
            CountriesFragment().show(requireActivity().supportFragmentManager, null)
            true
        }

        // The view model is scoped to the activity, so the same instance outlives recreation of
        // this fragment while the activity lives.
        val subscriptionViewModel = ViewModelProvider(requireActivity(), SubscriptionViewModel.SubscriptionViewModelFactory(ServiceLocator.preferencesRepository)).get(SubscriptionViewModel::class.java)
        // The fragment is the lifecycle owner, so each emitted country code rewrites the summary
        // while the fragment is active.
        subscriptionViewModel.getCountryCode().observe(this) { country ->
            updateCountrySummary(subscriptionPreference, country)
        }
    }

    private fun updateCountrySummary(subscriptionPreference: Preference, countryCode: String?) {
        // This picks the first installed locale whose country matches. With no match the name is
        // empty and the summary is the flag plus a space. For example, "DE" gives the flag and
        // "Germany" under an English default locale. countryCode must not be null.
        val locale = Locale.getAvailableLocales().find { it.country == countryCode }
        val flag = AppUtils.countryCodeToFlag(countryCode!!)
        val displayCountry = locale?.displayCountry ?: ""
        subscriptionPreference.summary = flag + " " + displayCountry
    }

    private fun setupLanguagePreference() {
        val languagePreference = preferenceScreen.findPreference<Preference>(getString(R.string.pref_initial_screen_key))!!
        val languageIcon = ResourcesCompat.getColor(resources, R.color.blue, requireContext().theme)
        applyTint(languagePreference, languageIcon)
        // The stored value is a localized label. It is mapped back to a StartScreen by comparing
        // it with each entry's label, falling back to HOME, and that entry's description becomes
        // the summary.
        val updateLanguageSummary: (String) -> Unit = { newValue ->
            val screen = StartScreenPreferences.StartScreen.values().firstOrNull { getString(it.labelRes) == newValue }
                ?: StartScreenPreferences.StartScreen.HOME
            languagePreference.summary = getString(screen.descriptionRes)
        }

        // The !! requires a start-screen value to be stored already, because no default is given
        // here.
        val currentValue = PreferenceManager.getDefaultSharedPreferences(requireContext())
            .getString(getString(R.string.pref_initial_screen_key), null)!!

        updateLanguageSummary(currentValue)

        // The new label is resolved to a StartScreen again and also saved through
        // initialScreenRepository. Returning true lets the framework store the raw label.
        languagePreference.setOnPreferenceChangeListener { _, newValue ->
            val screen = StartScreenPreferences.StartScreen.values().firstOrNull { getString(it.labelRes) == newValue }
                ?: StartScreenPreferences.StartScreen.HOME
            updateLanguageSummary(newValue as String)
            initialScreenRepository.setInitialScreen(screen)
            true
        }
    }

    private fun setupRegionPreference() {
        val regionPreference = preferenceScreen.findPreference<Preference>(getString(R.string.pref_watch_region_key))!!
        val regionPreferenceIcon = ResourcesCompat.getColor(resources, R.color.blue, requireContext().theme)
        applyTint(regionPreference, regionPreferenceIcon)

        // regions and regions_names are parallel arrays, and the summary is the name at the same
        // index as the stored code. An unknown code falls back to the index of
        // pref_default_region, so that code must appear in regions.
        val updateRegionSummary: (String) -> Unit = { newValue ->
            val regions = resources.getStringArray(R.array.regions)
            val regionNames = resources.getStringArray(R.array.regions_names)
            var index = regions.indexOf(newValue)
            if (index == -1) {
                index = regions.indexOf(getString(R.string.pref_default_region))
            }
            regionPreference.summary = regionNames[index]
        }

        // pref_default_region is used when nothing is stored yet.
        val currentValue = PreferenceManager.getDefaultSharedPreferences(requireContext())
            .getString(getString(R.string.pref_watch_region_key), getString(R.string.pref_default_region))!!

        updateRegionSummary(currentValue)

        regionPreference.setOnPreferenceChangeListener { _, newValue ->
            updateRegionSummary(newValue as String)
            // The new region value is also passed to AppUtils.applyTheme before the framework
            // stores it.
            AppUtils.applyTheme(requireContext(), newValue)
            true
        }
    }

    private fun signOut() {
        // The Firebase sign-out happens at once, before the coroutine, so a later
        // credential-clearing error does not undo it.
        auth.signOut()
        val settingsActivity = requireActivity() as SettingsActivity
        val credentialManager = settingsActivity.getCredentialManager()
        // In lifecycleScope these steps stop if the fragment is destroyed. The premium reset and
        // the installation deletion come after clearCredentialState, so a ClearCredentialException
        // skips both and only shows the toast.
        lifecycleScope.launch {
            try {
                credentialManager.clearCredentialState(ClearCredentialStateRequest())
                val application = requireActivity().application as Application
                application.updatePremiumStatus(PremiumStatus.NOT_PREMIUM)
                FirebaseInstallations.getInstance().delete()!!
            } catch (e: ClearCredentialException) {
                Toast.makeText(requireContext(), R.string.logout_error, Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun updateAccountSummary() {
        // This is the entry that opens the integration screen, and it lives on the root screen.
        val accountPreference = preferenceScreen.findPreference<Preference>(getString(R.string.pref_integration_screen))!!
        val integrationIcon = ResourcesCompat.getColor(resources, R.color.blue, requireContext().theme)
        applyTint(accountPreference, integrationIcon)

        // The count is one for a Firebase user plus one for a stored Trakt token, giving 0, 1 or
        // 2. For 2, the plural resource gets 2 both as quantity and as format argument.
        var accountCount = 0
        if (auth.currentUser != null) accountCount++
        if (traktStoreRepository.getAccessToken() != null) accountCount++

        if (accountCount == 0) {
            accountPreference.setSummary(R.string.no_account_configured)
        } else {
            val accounts = resources.getQuantityString(
                R.plurals.annotation_number_accounts,
                accountCount,
                accountCount
            )
            accountPreference.summary = accounts
        }
    }

    override fun onResume() {
        super.onResume()
        // A null key marks the root screen, the only screen that holds the integration entry.
        // Running on every resume refreshes the count after returning from the integration screen.
        if (preferenceScreen.key == null) {
            updateAccountSummary()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Results other than RESULT_OK leave the switches unchanged.
        when {
            requestCode == 1 && resultCode == Activity.RESULT_OK -> {
                val accountPreference = preferenceScreen.findPreference<Preference>(requireActivity().getString(R.string.pref_account_switch))!! as SwitchPreference
                accountPreference.isChecked = auth.currentUser != null
            }
            requestCode == 2 && resultCode == Activity.RESULT_OK -> {
                val traktStatusSwitch = preferenceScreen.findPreference<Preference>(requireActivity().getString(R.string.pref_trakt_switch))!! as SwitchPreference
                traktStatusSwitch.isChecked = traktStoreRepository.getAccessToken() != null
            }
        }
    }

    companion object {
        private fun applyTint(preference: Preference, @ColorInt color: Int) {
            // mutate() gives this preference its own drawable state, so the tint does not recolor
            // other users of the same icon. SRC_IN keeps the icon's shape and alpha but replaces
            // its color. Every tinted preference must declare an icon.
            val drawable = preference.icon!!.mutate()
            drawable.colorFilter = PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN)
            preference.icon = drawable
        }
    }
}
