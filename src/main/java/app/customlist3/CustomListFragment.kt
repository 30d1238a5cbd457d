/*
 * Shows the items of one user's custom list, identified by a user slug and a list slug, on top of
 * the shared media listing screen. create stores both slugs in the arguments; onCreate reads them
 * back, preferring saved state, and builds the supplier that the base class gets through
 * createViewModelSupplier. That supplier resolves a CustomListViewModel scoped to the fragment it
 * receives, and PlaceholderFragment gives a loading layout as the prompt.
 */
package app.customlist3

import greenbits.moviepal.R

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import app.forecast.MediaSyncViewModel
import app.library.list.AbstractMediaListingsFragment

class CustomListFragment : AbstractMediaListingsFragment() {
    companion object Factory {
        /**
         * The keys written here must match those read in onCreate and onSaveInstanceState; a
         * fragment built another way has no arguments, so requireArguments throws.
         */
        fun create(userSlug: String, listSlug: String): CustomListFragment {
            return CustomListFragment().apply {
                arguments = Bundle().apply {
                    putString("user_slug", userSlug)
                    putString("list_slug", listSlug)
                }
            }
        }
    }

    private lateinit var userSlug: String
    private lateinit var listSlug: String
    private lateinit var viewModelSupplier: AbstractMediaListingsFragment.ViewModelSupplier

    override fun onCreate(savedInstanceState: Bundle?) {
        if (savedInstanceState != null) {
            userSlug = savedInstanceState.getString("user_slug")!!
            listSlug = savedInstanceState.getString("list_slug")!!
        } else {
            userSlug = requireArguments().getString("user_slug")!!
            listSlug = requireArguments().getString("list_slug")!!
        }
        // Built before super.onCreate, so the lateinit supplier is already set if base-class code
        // in that call asks for it.
        viewModelSupplier = ViewModelSupplier(userSlug, listSlug)
        super.onCreate(savedInstanceState)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("user_slug", userSlug)
        outState.putString("list_slug", listSlug)
    }

    override fun createPromptFragment(): Fragment {
        return PlaceholderFragment()
    }

    override fun createViewModelSupplier(): AbstractMediaListingsFragment.ViewModelSupplier {
        return viewModelSupplier
    }

    private class ViewModelSupplier(
        private val userSlug: String,
        private val listSlug: String
    ) : AbstractMediaListingsFragment.ViewModelSupplier {
        /**
         * ViewModelProvider returns the instance already stored for moviesFragment when there is
         * one, so the factory and its slugs only matter on the first request per owner.
         */
        override fun createViewModel(moviesFragment: Fragment): MediaSyncViewModel {
            return ViewModelProvider(moviesFragment, CustomListViewModel.ViewModelFactory(userSlug, listSlug))
                .get(CustomListViewModel::class.java)
        }
    }

    class PlaceholderFragment : Fragment() {
        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
            return inflater.inflate(R.layout.fragment_loading, container, false)
        }
    }
}
