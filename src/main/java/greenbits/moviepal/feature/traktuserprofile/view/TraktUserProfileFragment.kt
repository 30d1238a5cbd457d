/*
 * Shows a Trakt user's top genre scores in five fixed title and value rows. The user comes from
 * the fragment arguments, or from saved state after recreation, and is passed to the
 * TraktUserProfileViewModel factory, then saved again in onSaveInstanceState. onCreateView
 * collects the row views and observes the view model's results. A null result shows the loading
 * indicator, a success fills the rows and a failure fills the error text.
 */
package greenbits.moviepal.feature.traktuserprofile.view

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import app.friends.viewmodel.TraktUserProfileViewModel
import app.genre.Genre2 as Genre
import greenbits.moviepal.R
import app.model.TraktUser
import app.ui.ErrorMessages

private const val TRAKT_USER = "trakt_user"

class TraktUserProfileFragment : Fragment() {
	private lateinit var traktUser: TraktUser

	private lateinit var viewModel: TraktUserProfileViewModel
	private lateinit var loadingIndicator: ProgressBar
	/**
	 * findViews fills both lists in the same order, so titleViews[i] and valueViews[i] form one
	 * row.
	 */
	private val titleViews = ArrayList<TextView>()
	private val valueViews = ArrayList<TextView>()

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		if (savedInstanceState != null) {
			// A missing entry makes this cast throw, so the fragment must be created through
			// newInstance.
			traktUser = savedInstanceState.getSerializable(TRAKT_USER) as TraktUser
		} else {
			traktUser = requireArguments().getSerializable(TRAKT_USER) as TraktUser
		}

		val viewModelFactory = TraktUserProfileViewModel.Factory(traktUser)
		viewModel = ViewModelProvider(this, viewModelFactory).get(TraktUserProfileViewModel::class.java)
	}

	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
		val root = inflater.inflate(R.layout.fragment_trakt_user_profile, container, false)
		loadingIndicator = root.findViewById(R.id.trakt_profile_loading_indicator)

		findViews(root)
		// Observation must follow findViews, because the observer writes into the collected row
		// views.
		observeUiState()
		return root
	}

	private fun findViews(root: View) {
		// Clearing first keeps a recreated view from adding rows on top of stale references to the
		// destroyed one.
		titleViews.clear()
		valueViews.clear()

		// Genre titles
		titleViews.add(root.findViewById(R.id.trakt_profile_genre_title1))
		titleViews.add(root.findViewById(R.id.trakt_profile_genre_title2))
		titleViews.add(root.findViewById(R.id.trakt_profile_genre_title3))
		titleViews.add(root.findViewById(R.id.trakt_profile_genre_title4))
		titleViews.add(root.findViewById(R.id.trakt_profile_genre_title5))

		// Genre values
		valueViews.add(root.findViewById(R.id.trakt_profile_genre_value1))
		valueViews.add(root.findViewById(R.id.trakt_profile_genre_value2))
		valueViews.add(root.findViewById(R.id.trakt_profile_genre_value3))
		valueViews.add(root.findViewById(R.id.trakt_profile_genre_value4))
		valueViews.add(root.findViewById(R.id.trakt_profile_genre_value5))
	}

	private fun observeUiState() {
		// Observing with viewLifecycleOwner detaches the observer when the view is destroyed, even
		// if the fragment itself survives.
		viewModel.getResults().observe(viewLifecycleOwner) {
			val state = it as Result<List<Pair<Genre, Double>>>?
			when {
				state == null -> {
					loadingIndicator.visibility = View.VISIBLE
				}
				state.isSuccess -> {
					loadingIndicator.visibility = View.GONE

					val genreScores = state.getOrThrow()

					// Assign the views from the genre scores
					for (i in titleViews.indices) {
						// getOrNull returns null past the end, so fewer scores leave rows showing
						// dashes and extra scores are not shown; with 3 scores, rows 4 and 5 show
						// "—".
						val genreScore = genreScores.getOrNull(i)

						if (genreScore != null) {
							val scoreGenre = genreScore.first
							val scoreValue = genreScore.second

							titleViews[i].text = getString(scoreGenre.labelRes)
							// Two decimals in the default locale; for example, 0.756 becomes
							// "0.76".
							valueViews[i].text = String.format("%.2f", scoreValue)
						} else {
							titleViews[i].text = "—"
							valueViews[i].text = "—"
						}
					}
				}
				else -> {
					loadingIndicator.visibility = View.GONE

					// A failed Result always holds an exception, so the !! here cannot see null.
					requireView().findViewById<TextView>(R.id.trakt_profile_error_text).text =
							ErrorMessages.getErrorMessage(requireContext(), R.string.trakt_user_profile_error, state.exceptionOrNull()!!)
				}
			}
		}
	}

	override fun onSaveInstanceState(outState: Bundle) {
		super.onSaveInstanceState(outState)
		// Saving the user lets onCreate take its savedInstanceState branch after recreation.
		outState.putSerializable(TRAKT_USER, traktUser)
	}

	companion object {
		/**
		 * Use this factory method to create a new instance of
		 * this fragment using the provided parameters.
		 *
		 * @return A new instance of fragment TraktUserProfileFragment.
		 */
		fun newInstance(traktUser: TraktUser): TraktUserProfileFragment {
			val fragment = TraktUserProfileFragment()
			val args = Bundle()
			// Stored under the same key that onCreate reads back with requireArguments.
			args.putSerializable(TRAKT_USER, traktUser)
			fragment.arguments = args
			return fragment
		}
	}
}
