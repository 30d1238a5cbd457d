/*
 * Places HostScreen as the sole content of a code-built FrameLayout with id R.id.container.
 */
package greenbits.moviepal.feature.hiddenmovies.activity.view

import android.os.Bundle
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import app.screens.host.HostScreen
import greenbits.moviepal.R

/**
 * The hidden movies screen, opened from the main screen: the movies the user hid on Trakt, in
 * HostScreen's list; a movie opens its screen, whose hide button shows it again.
 */
class HiddenMoviesActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(FrameLayout(this).apply { id = R.id.container })
        // This skips the transaction after recreation, when the restored HostScreen is already in
        // the container.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().replace(R.id.container, HostScreen()).commit()
        }
    }
}
