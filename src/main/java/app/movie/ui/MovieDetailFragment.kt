/*
 * Hosts a movie's detail screen and swaps a child fragment into one holder layout for each
 * friendsLiveData result from a FriendStatusViewModel built for that movie. The child list and
 * error fragments get the same view model through requireParentFragment, so they see the same
 * state, and the error fragment retries through it. The movie id comes in through the arguments
 * set by newInstance and is kept across recreation in the saved state.
 */
package app.movie.ui

import greenbits.moviepal.R

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import app.di.ServiceLocator
import app.friends2.FriendStatusViewModel
import app.lorlavo.support.Result
import app.ui.ErrorMessages
import greenbits.moviepal.feature.integration.trakt.oauth.view.IntegrateTraktOAuthActivity

class MovieDetailFragment : Fragment() {
  lateinit var viewModel: FriendStatusViewModel

  /**
   * This stays 0 if neither bundle holds the key.
   */
  private var movieId: Int = 0

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // After recreation the saved state wins over the arguments; requireArguments throws if the
    // fragment was built without arguments.
    movieId = (savedInstanceState ?: requireArguments()).getInt("movie_id")

    // The factory passes in the movie id and the repository; child fragments that call
    // ViewModelProvider on this fragment later get this same instance.
    viewModel = ViewModelProvider(this,
        FriendStatusViewModel.ViewModelFactory(movieId, ServiceLocator.instance.movieListRepository))
        .get(FriendStatusViewModel::class.java)
  }

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
    inflater.inflate(R.layout.fragment_movie_detail2, container, false)?.apply {
      viewModel.friendsLiveData.observe(viewLifecycleOwner) { result ->
        when (result) {
          is Result.Success -> {
            // An empty list shows LayoutFragment, and any other list shows ItemListFragment.
            val fragment = when (result.result.isEmpty()) {
              true -> LayoutFragment()
              else -> ItemListFragment()
            }

            childFragmentManager
                .beginTransaction()
                .replace(R.id.friendCheckResultHolderLayout, fragment)
                .commit()
          }

          is Result.Error -> {
            childFragmentManager
                .beginTransaction()
                .replace(R.id.friendCheckResultHolderLayout, ErrorFragment())
                .commit()
          }

          is Result.Loading -> {
            childFragmentManager
                .beginTransaction()
                .replace(R.id.friendCheckResultHolderLayout, TraktConnectFragment())
                .commit()
          }

          // A null result shows LoadingFragment.
          null -> {
            childFragmentManager
                .beginTransaction()
                .replace(R.id.friendCheckResultHolderLayout, LoadingFragment())
                .commit()
          }
        }
      }

      // This returns from onCreateView with the inflated view; the null return below runs only if
      // inflate yields null.
      return this
    }

    return null
  }

  override fun onSaveInstanceState(outState: Bundle) {
    super.onSaveInstanceState(outState)
    // It is written here so that onCreate can restore the id after the fragment is recreated.
    outState.putInt("movie_id", movieId)
  }

  class TraktConnectFragment : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
      return inflater.inflate(R.layout.fragment_movie_detail_trakt_connect, container, false)
          ?.apply {
            findViewById<Button>(R.id.traktConnectButton)
                .setOnClickListener {
                  // Opens the Trakt OAuth screen.
                  startActivity(Intent(requireContext(), IntegrateTraktOAuthActivity::class.java))
                }
          }
    }
  }

  class ErrorFragment : Fragment() {
    private lateinit var viewModel: FriendStatusViewModel

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
      return inflater.inflate(R.layout.fragment_movie_detail_error, container, false)?.apply {
        viewModel = ViewModelProvider(requireParentFragment()).get(FriendStatusViewModel::class.java)

        val messageText = findViewById<TextView>(R.id.errorMessageText)
        // This observes the same LiveData as the parent, and only Error results change the text.
        viewModel.friendsLiveData.observe(viewLifecycleOwner,
            Observer { result -> showMessage(messageText, this@ErrorFragment, result) })

        // Retry asks the shared view model to refresh, which feeds new results to both the parent
        // and this fragment.
        findViewById<Button>(R.id.errorRetryButton)
            .setOnClickListener { viewModel.refresh() }
      }
    }

    private companion object {
      @JvmStatic
      fun showMessage(messageText: TextView, fragment: Fragment, result: Result<Any>?) {
        when (result) {
          is Result.Error -> {
            messageText.text = ErrorMessages.buildErrorMessage(fragment.requireContext(), null, result.error)
          }
          else -> {}
        }
      }
    }

  }

  companion object {
    @JvmStatic
    fun newInstance(movieId: Int): MovieDetailFragment {
      return MovieDetailFragment().apply {
        // The key must match the one onCreate reads.
        arguments = Bundle().apply {
          putInt("movie_id", movieId)
        }
      }
    }
  }
}
