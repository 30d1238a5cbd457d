/*
 * Forwards straight to MainActivity and finishes itself, so Back from the main screen does not
 * return here.
 */
package greenbits.moviepal.feature.intro.view

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import greenbits.moviepal.feature.initialscreen.MainActivity

/**
 * The step between the splash screen and the main screen: it carries on to MainActivity at once
 * and leaves the back stack.
 */
class IntroActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        startActivity(Intent(this, MainActivity::class.java))
        // Zero enter and exit animations make the hop invisible.
        overridePendingTransition(0, 0)
        finish()
    }
}
