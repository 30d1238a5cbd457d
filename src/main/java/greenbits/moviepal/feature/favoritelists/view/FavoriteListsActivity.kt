/*
 * Places customlist5's CustomListFragment as the only content of a bare FrameLayout container;
 * this activity does nothing else.
 */
package greenbits.moviepal.feature.favoritelists.view

import android.os.Bundle
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import app.customlist5.CustomListFragment
import greenbits.moviepal.R

/**
 * The favourite lists screen, opened from the main screen: the Trakt lists the user liked, with
 * their posters, in customlist5's CustomListFragment; a list opens its screen.
 */
class FavoriteListsActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(FrameLayout(this).apply { id = R.id.container })
        // The fragment is added only on first creation; on recreation the fragment manager brings
        // it back by itself.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().replace(R.id.container, CustomListFragment()).commit()
        }
    }
}
