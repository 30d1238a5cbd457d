// Stand-in for androidx.appcompat's AppCompatActivity: the support action bar is the framework's
// own, set from the given Toolbar, and the app-wide night mode of AppCompatDelegate is applied to
// the activity's configuration.
package androidx.appcompat.app

import android.content.Context
import android.content.res.Configuration
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.FragmentActivity

open class AppCompatActivity : FragmentActivity() {
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(newBase)
        // Follow-system and auto-battery leave the configuration as it is, whereas AppCompat's
        // auto-battery turns night on in power-save mode.
        val night = when (AppCompatDelegate.getDefaultNightMode()) {
            AppCompatDelegate.MODE_NIGHT_YES -> Configuration.UI_MODE_NIGHT_YES
            AppCompatDelegate.MODE_NIGHT_NO -> Configuration.UI_MODE_NIGHT_NO
            else -> return
        }
        val uiMode = newBase.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK.inv()
        applyOverrideConfiguration(Configuration().apply { this.uiMode = uiMode or night })
    }

    fun setSupportActionBar(toolbar: Toolbar?) {
        setActionBar(toolbar)
    }
}
