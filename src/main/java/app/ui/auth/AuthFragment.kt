/*
 * Plugs a Trakt integration prompt and a view-model supplier into the shared media listings
 * fragment. The supplier is the nested factory class.
 */
package app.ui.auth

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import app.forecast.MediaSyncViewModel
import app.library.list.AbstractMediaListingsFragment
import app.movie.detail.MovieDetailViewModel
import integrate.trakt.IntegrateTraktFragment

class AuthFragment : AbstractMediaListingsFragment() {

    class AuthViewModelFactory : ViewModelSupplier {
        override fun createViewModel(fragment: Fragment): MediaSyncViewModel {
            // Scoped to the given fragment, so ViewModelProvider returns the same
            // MovieDetailViewModel for that fragment on repeated calls.
            return ViewModelProvider(fragment, MovieDetailViewModel.Factory())
                .get(MovieDetailViewModel::class.java)
        }
    }

    override fun createPromptFragment(): Fragment = IntegrateTraktFragment()

    override fun createViewModelSupplier(): ViewModelSupplier = AuthViewModelFactory()
}
