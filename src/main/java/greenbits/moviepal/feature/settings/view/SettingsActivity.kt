/*
 * Hosts SettingsFragment in a container made in code and gives it the intent's extras as
 * arguments. A ARG_PREFERENCE_ROOT key among them makes the fragment start at that nested screen.
 * Tapping a nested screen starts a new SettingsActivity with that screen's key, instead of
 * swapping fragments in place. The CredentialManager is created on its first request and kept
 * while the activity lives.
 */
package greenbits.moviepal.feature.settings.view

import android.content.Intent
import android.os.Bundle
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.credentials.CredentialManager
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceScreen
import app.settings.SettingsFragment
import greenbits.moviepal.R

/**
 * The settings screen, opened from the main screen. Each nested preference screen opens as another
 * SettingsActivity that shows that screen's preferences.
 */
class SettingsActivity : AppCompatActivity(), PreferenceFragmentCompat.OnPreferenceStartScreenCallback {

    private val credentials by lazy { CredentialManager.create(this) }

    fun getCredentialManager(): CredentialManager = credentials

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(FrameLayout(this).apply { id = R.id.settings_container })
        val fragment = SettingsFragment().apply { arguments = intent.extras }
        // The fragment is replaced on every onCreate, so each creation shows the preferences named
        // by the current extras.
        supportFragmentManager.beginTransaction().replace(R.id.settings_container, fragment).commit()
    }

    override fun onPreferenceStartScreen(caller: PreferenceFragmentCompat, pref: PreferenceScreen): Boolean {
        // Returning true tells the preference library that opening the screen was handled here.
        startActivity(Intent(this, SettingsActivity::class.java).putExtra(PreferenceFragmentCompat.ARG_PREFERENCE_ROOT, pref.key))
        return true
    }
}
