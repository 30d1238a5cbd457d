/*
 * Hosts a two-page tabbed pager of watched titles and sends the toolbar's filters action to the
 * page in view. It does this by setting a selector value on a WatchedViewModel scoped to this
 * activity. Fragments that ask the activity for that view model get this same instance.
 */
package greenbits.moviepal.feature.history.history

import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import app.di.ServiceLocator
import app.history.MovieHistoryFragment
import app.history.filter.HistoryFilterFragment
import app.ui.watched.WatchedViewModel
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import greenbits.moviepal.R

/**
 * The titles the user has seen: movies (MovieHistoryFragment) and shows (HistoryFilterFragment) on
 * two pages, which share this screen's WatchedViewModel; the menu's filters open the genre filters
 * of the page shown.
 */
class HistoryActivity : AppCompatActivity() {
    private lateinit var viewModel: WatchedViewModel
    private lateinit var pager: ViewPager2

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_history)
        setSupportActionBar(findViewById(R.id.toolbar))
        // The view model is scoped to the activity, so it survives configuration changes; its
        // factory takes the show repository and sync manager from ServiceLocator.
        viewModel = ViewModelProvider(this, WatchedViewModel.Factory(ServiceLocator.showRepository, ServiceLocator.syncManager))[WatchedViewModel::class.java]
        pager = findViewById(R.id.history_pager)
        pager.adapter = object : FragmentStateAdapter(this) {
            // There are always two pages: index 0 is movies and 1 is shows, the order the tab
            // titles and onOptionsItemSelected also assume.
            override fun getItemCount(): Int = 2

            // The adapter may ask again after dropping a page, so each call builds a new fragment.
            override fun createFragment(position: Int): Fragment = if (position == 0) MovieHistoryFragment() else HistoryFilterFragment()
        }
        // attach() keeps the tabs and pager positions in step; position 0 gets the movies title
        // and any other position the shows title.
        TabLayoutMediator(findViewById(R.id.history_tabs), pager) { tab: TabLayout.Tab, position: Int ->
            tab.setText(if (position == 0) R.string.movies else R.string.shows)
        }.attach()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.activity_history, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Any other item, such as Up, goes to the default handling.
        if (item.itemId != R.id.action_filters) return super.onOptionsItemSelected(item)
        // The choice follows the visible page: with the shows tab selected, currentItem is 1 and
        // showFilters() runs.
        if (pager.currentItem == 0) showHistory() else showFilters()
        return true
    }

    /** Opens the genre filters of the movies page. */
    fun showHistory() {
        // Setting the value, rather than posting it, needs the main thread, which menu callbacks
        // run on.
        viewModel.movieSelectorLiveEvent.value = "movies"
    }

    /** Opens the genre filters of the shows page. */
    fun showFilters() {
        viewModel.getShowSelector().value = "shows"
    }
}
