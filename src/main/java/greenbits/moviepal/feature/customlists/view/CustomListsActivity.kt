/*
 * Decides which fragment fills a bare container: with no stored Trakt token it shows
 * CustomListsOptionsFragment, otherwise CustomListFragment. The two public callbacks switch the
 * container to the lists.
 */
package greenbits.moviepal.feature.customlists.view

import android.os.Bundle
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import app.customlist4.CustomListFragment
import app.customlist4.CustomListsOptionsFragment
import app.trakt.auth.TraktStore
import greenbits.moviepal.R

/**
 * The user's custom lists screen, opened from the main screen: the lists of customlist4's
 * CustomListFragment, or, without a Trakt account, CustomListsOptionsFragment's offer to connect one.
 */
class CustomListsActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The container is built in code and given R.id.container, so every replace() call below
        // has a target.
        setContentView(FrameLayout(this).apply { id = R.id.container })
        // This runs only on first creation; after recreation the fragment manager restores
        // whichever fragment was shown last.
        if (savedInstanceState == null) {
            if (TraktStore(this).getTokenInfo() == null) {
                supportFragmentManager.beginTransaction().replace(R.id.container, CustomListsOptionsFragment()).commit()
            } else {
                showLists()
            }
        }
    }

    private fun showLists() {
        supportFragmentManager.beginTransaction().replace(R.id.container, CustomListFragment()).commit()
    }

    fun onTraktIntegrated() = showLists()

    fun onCustomListCreated() = showLists()
}
