package greenbits.moviepal.feature.recommendations.recommendations

import android.os.Bundle
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import app.ui.auth.AuthFragment
import greenbits.moviepal.R

/**
 * The recommendations screen, opened from the main screen: the movies Trakt recommends to the
 * user, in AuthFragment's list, or the button that connects Trakt; a movie opens its screen, whose
 * hide button dismisses it.
 */
class RecommendationsActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(FrameLayout(this).apply { id = R.id.container })
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().replace(R.id.container, AuthFragment()).commit()
        }
    }
}
