/*
 * Plugs this screen into the shared media listing base class by supplying a prompt fragment and a
 * view model factory. The prompt fragment only inflates the attribution frame. The factory hands
 * back MoviesViewModel as the MediaSyncViewModel that the base class works with.
 */
package app.screens.host

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import app.forecast.MediaSyncViewModel
import app.library.list.AbstractMediaListingsFragment
import app.movies.MoviesViewModel
import greenbits.moviepal.R

class HostScreen : AbstractMediaListingsFragment() {

    override fun createPromptFragment(): Fragment {
        return ContentFragment()
    }

    override fun createViewModelSupplier(): ViewModelSupplier {
        return ViewModelFactory()
    }

    class ContentFragment : Fragment() {

        override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
        ): View {
            return inflater.inflate(R.layout.frame_tvmaze_attribution, container, false)
        }
    }

    private class ViewModelFactory : ViewModelSupplier {
        override fun createViewModel(fragment: Fragment): MediaSyncViewModel {
            // A ViewModelProvider scoped to this fragment returns the same instance on repeated
            // calls while the fragment lives. It builds the instance through
            // MoviesViewModel.ViewModelFactory only on the first call.
            return ViewModelProvider(fragment, MoviesViewModel.ViewModelFactory()).get(
                MoviesViewModel::class.java
            )
        }
    }
}
