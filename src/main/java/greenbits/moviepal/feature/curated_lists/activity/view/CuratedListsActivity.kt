/*
 * Hosts CustomListFragment in a container built in code, with no layout file.
 */
package greenbits.moviepal.feature.curated_lists.activity.view

import android.os.Bundle
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import app.customlist.CustomListFragment
import greenbits.moviepal.R

/**
 * The curated lists screen, opened from the main screen: app/customlist's CustomListFragment over
 * the lists the app's makers keep in Firestore ("mitaVel"); a list opens for premium users, or after
 * a rewarded ad.
 */
class CuratedListsActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The FrameLayout takes R.id.container so that the transaction below can target it.
        setContentView(FrameLayout(this).apply { id = R.id.container })
        // After recreation, the fragment manager restores the fragment itself; replacing it again
        // would discard that restored state.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().replace(R.id.container, CustomListFragment()).commit()
        }
    }
}
