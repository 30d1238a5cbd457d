/*
 * Hosts ResultsFragment and passes the activity's intent extras as its arguments, so the
 * "search_options" extra reaches the fragment. The fragment plugs into
 * AbstractMediaListingsFragment through a ViewModelSupplier that builds a MovieSearchViewModel for
 * those options.
 */
package greenbits.moviepal.feature.search.discover.movies.results.view

import android.os.Bundle
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import app.auth.TraktClientHolder
import app.di.ServiceLocator
import app.forecast.MediaSyncViewModel
import app.library.list.AbstractMediaListingsFragment
import app.model.SearchOptions
import app.movies.search.MovieSearchViewModel
import greenbits.moviepal.R
import ui.LayoutFragment

/**
 * The screen of movies a discover search finds, for the search options the form hands over.
 */
class DiscoverMoviesResultsActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(FrameLayout(this).apply { id = R.id.results_container })
        if (savedInstanceState == null) {
            // The extras are passed on as they are; the activity never reads them itself.
            val fragment = ResultsFragment().apply { arguments = intent.extras }
            supportFragmentManager.beginTransaction().replace(R.id.results_container, fragment).commit()
        }
    }

    /** The found movies in the app's list, with LayoutFragment's note when none is found. */
    class ResultsFragment : AbstractMediaListingsFragment() {
        /**
         * Holds the search options so that the base fragment, when it asks for a view model, gets
         * one built for them.
         */
        private class Supplier(private val searchOptions: SearchOptions) : ViewModelSupplier {
            override fun createViewModel(owner: Fragment): MediaSyncViewModel {
                val locator = ServiceLocator
                // The factory combines the Trakt client service, the options and three
                // ServiceLocator repositories.
                val factory = MovieSearchViewModel.ViewModelFactory(
                    TraktClientHolder.service, searchOptions, locator.showRepository, locator.remoteRepository, locator.friendRepository
                )
                // The view model is scoped to the given owner; the factory runs only when that
                // owner has none yet, so after recreation the first options are kept.
                return ViewModelProvider(owner, factory)[MovieSearchViewModel::class.java]
            }
        }

        override fun createViewModelSupplier(): ViewModelSupplier =
            Supplier(requireArguments().getSerializable("search_options") as SearchOptions)

        /**
         * Each call returns a new LayoutFragment.
         */
        override fun createPromptFragment(): Fragment = LayoutFragment()
    }
}
