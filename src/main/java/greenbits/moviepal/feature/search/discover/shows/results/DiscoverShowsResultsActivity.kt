/*
 * Hosts DiscoverShowsResultsFragment in a container made in code and hands it the SearchOptions
 * from the "search_options" extra.
 */
package greenbits.moviepal.feature.search.discover.shows.results

import android.os.Bundle
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import app.model.SearchOptions
import greenbits.moviepal.R

/**
 * The screen of shows a discover search finds, for the search options the form hands over.
 */
class DiscoverShowsResultsActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(FrameLayout(this).apply { id = R.id.results_container })
        // The fragment is added only on first creation, because after recreation the fragment
        // manager restores it. The cast throws if the extra is missing.
        if (savedInstanceState == null) {
            val searchOptions = intent.getSerializableExtra("search_options") as SearchOptions
            supportFragmentManager.beginTransaction()
                .replace(R.id.results_container, DiscoverShowsResultsFragment.newInstance(searchOptions))
                .commit()
        }
    }
}
