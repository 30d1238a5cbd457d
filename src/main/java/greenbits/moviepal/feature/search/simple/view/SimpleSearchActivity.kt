/*
 * Connects the search field to a SearchViewModel made from the service locator's sync repository
 * and config store. Every submitted or changed query text goes to search(). SearchFragment is
 * placed once into search_container to show the hits.
 */
package greenbits.moviepal.feature.search.simple.view

import android.os.Bundle
import android.widget.SearchView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import app.di.ServiceLocator
import app.diff.SearchFragment
import app.search.SearchViewModel
import greenbits.moviepal.R

/**
 * The search screen: what is typed in its search field is searched on Trakt, and SearchFragment
 * shows the hits.
 */
class SimpleSearchActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_simple_search)
        // ViewModelProvider returns the same SearchViewModel after a configuration change, so the
        // factory is used only the first time.
        val viewModel = ViewModelProvider(this, SearchViewModel.SearchViewModelFactory(ServiceLocator.syncRepository, ServiceLocator.configStore))
            .get(SearchViewModel::class.java)
        findViewById<SearchView>(R.id.search_field).setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String): Boolean {
                viewModel.search(query)
                return true
            }

            // A search runs on every keystroke, including with empty text when the field is
            // cleared. Returning true marks the event as handled.
            override fun onQueryTextChange(newText: String): Boolean {
                viewModel.search(newText)
                return true
            }
        })
        // On recreation the fragment manager restores SearchFragment, so it is added only on first
        // creation.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().replace(R.id.search_container, SearchFragment()).commit()
        }
    }
}
