/*
 * Shows a splash layout while Firebase Remote Config fetches and activates values, then opens
 * IntroActivity and finishes itself. The minimum fetch interval is 3 seconds, so nearly every
 * launch asks the server instead of reusing cached values.
 */
package greenbits.moviepal.feature.splash

import android.content.Intent
import android.os.Bundle
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings
import greenbits.moviepal.R
import greenbits.moviepal.feature.intro.view.IntroActivity

class SplashActivity : AppCompatActivity() {

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)

		enableEdgeToEdge()
		setContentView(R.layout.activity_splash)

		setupWindowInsets()

		val configSettings = FirebaseRemoteConfigSettings.Builder()
			.setMinimumFetchIntervalInSeconds(3)
			.build()
		val firebaseRemoteConfig = FirebaseRemoteConfig.getInstance()
		firebaseRemoteConfig.setConfigSettingsAsync(configSettings)

		// Fetch remote configs
		firebaseRemoteConfig.fetchAndActivate()
			.addOnCompleteListener {
				// Go to the Intro activity
				startActivity(Intent(this, IntroActivity::class.java))
				// The completion listener runs whether the fetch succeeds or fails, so the app
				// moves on even offline; zero animations make the switch look immediate.
				overridePendingTransition(0, 0)
				// Finishing removes the splash from the back stack, so pressing back from the
				// intro screen does not return here.
				finish()
			}
	}

	private fun setupWindowInsets() {
		ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.innerLayout)) { v, insets ->
			val systemBarsInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars())
			v.setPadding(systemBarsInsets.left, systemBarsInsets.top, systemBarsInsets.right, systemBarsInsets.bottom)
			insets
		}
	}
}
