/*
 * Shows a show's seasons in a list and lets the user record a season as watched, through a
 * watch-date dialog, a confirmation dialog or a Trakt sign-in prompt. The fragment reads the show
 * from its arguments or saved state, builds a ShowSeasonsViewModel for it and gives both to the
 * list adapter. It observes three view model streams on the view lifecycle: the season list and
 * two result events, which become analytics, a rate prompt or error toasts. Without an access
 * token, the chosen season is held in pendingSeason across the sign-in activity and saved state,
 * and the date pick resumes when sign-in returns success.
 */
package tvshow.seasons

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.appcompat.app.AlertDialog
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import app.di.ServiceLocator
import app.model.Season
import app.model.Show
import app.lorlavo.support.logScreenView
import app.show.seasons.ShowSeasonsViewModel
import app.ui.ErrorMessages
import app.ui.RatePrompt
import app.watch.dialog.WatchDateDialog
import com.google.firebase.analytics.FirebaseAnalytics
import greenbits.moviepal.R
import greenbits.moviepal.feature.integration.trakt.oauth.view.IntegrateTraktOAuthActivity
import java.time.ZonedDateTime

class SeasonsFragment : Fragment() {
	companion object {
		/**
		 * Stores the show under the "show" key, which onCreate reads when there is no saved state.
		 */
		fun newInstance(show: Show): SeasonsFragment {
			val fragment = SeasonsFragment()
			val args = Bundle()
			args.putSerializable("show", show)
			fragment.arguments = args
			return fragment
		}
	}

	private lateinit var adapter: SeasonListAdapter
	private val analytics by lazy(LazyThreadSafetyMode.NONE) {
		FirebaseAnalytics.getInstance(requireContext())
	}
	private lateinit var loadingIndicator: ProgressBar

	// Saved state
	private lateinit var show: Show
	/**
	 * Set when the user taps Integrate, read and cleared in onActivityResult for request code 1,
	 * and saved under "season_to_add_to_history".
	 */
	private var pendingSeason: Season? = null
	private lateinit var viewModel: ShowSeasonsViewModel

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)

		// Saved state is checked before the arguments, and both use the same key. The cast throws
		// if neither holds a Show.
		show = (savedInstanceState?.getSerializable("show")
			?: requireArguments().getSerializable("show")) as Show
		pendingSeason = savedInstanceState?.getSerializable("season_to_add_to_history") as Season?

		val serviceLocator = ServiceLocator.instance
		// The factory is only invoked when this fragment has no stored ShowSeasonsViewModel, so
		// after a configuration change the existing instance and its show are reused.
		viewModel = ViewModelProvider(
			this, ShowSeasonsViewModel.Factory(show, serviceLocator.remoteRepository, serviceLocator.syncManager)
		).get(ShowSeasonsViewModel::class.java)

		// The adapter is built once per fragment, while onCreateView attaches it to each new
		// RecyclerView.
		adapter = SeasonListAdapter(show, viewModel, this)
	}

	override fun onCreateView(inflater: LayoutInflater,
	                          container: ViewGroup?,
	                          savedInstanceState: Bundle?): View? {
		val view = inflater.inflate(R.layout.fragment_show_seasons,
			container,
			false)

		loadingIndicator = view.findViewById(R.id.loading_indicator)

		// Seasons list
		val recyclerView = view.findViewById<RecyclerView>(R.id.seasons_list)
		recyclerView.adapter = adapter

		applyInsetListeners(view)

		// Each stream is bound to viewLifecycleOwner, so a recreated view registers fresh
		// observers without keeping the old ones.
		observeSeasons()
		observeMarkAsSeen()
		observeAddToHistory()

		return view
	}

	private fun applyInsetListeners(view: View) {
		view.findViewById<View>(R.id.seasons_list).apply {
			// Each listener returns the insets it received, leaving them to the rest of the
			// dispatch.
			ViewCompat.setOnApplyWindowInsetsListener(this) { v, windowInsets ->
				applyBottomPadding(v, windowInsets)
			}
		}

		view.findViewById<View>(R.id.loading_indicator).apply {
			ViewCompat.setOnApplyWindowInsetsListener(this) { v, windowInsets ->
				applyBottomMargin(v, windowInsets)
			}
		}
	}

	private fun applyBottomPadding(v: View, windowInsets: WindowInsetsCompat): WindowInsetsCompat {
		val insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars())
		// Only the bottom side changes. A 48 px system bar inset gives 48 px of bottom padding, so
		// the last season can scroll above the bar.
		v.setPadding(v.paddingLeft, v.paddingTop, v.paddingRight, insets.bottom)
		return windowInsets
	}

	private fun applyBottomMargin(
		v: View,
		windowInsets: WindowInsetsCompat
	): WindowInsetsCompat {
		// Assumes the indicator's layout params are margin params, otherwise the cast on the next
		// line throws.
		val insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars())
		(v.layoutParams as ViewGroup.MarginLayoutParams).bottomMargin = insets.bottom
		return windowInsets
	}

	private fun observeSeasons() {
		viewModel.seasonsState.observe(viewLifecycleOwner, Observer(::displaySeasons))
	}

	private fun displaySeasons(result: Result<List<ShowSeasonsViewModel.SeasonItem>>?) {
		// A null value leaves the loading indicator showing.
		if (result == null) return

		// The indicator is hidden after a failure as well as after a success.
		loadingIndicator.visibility = View.GONE
		if (result.isSuccess) {
			val seasons = result.getOrThrow()

			adapter.submitList(seasons)
		} else {
			// A failed Result always holds an exception, so the non-null assertion cannot throw
			// here.
			ErrorMessages.createErrorToast(requireContext(),
				R.string.error_message_loading_seasons,
				result.exceptionOrNull()!!)
		}
	}

	private fun observeAddToHistory() {
		viewModel.seasonRefreshEvent.observe(viewLifecycleOwner,
			Observer(::handleAddToHistoryResult))
	}

	private fun observeMarkAsSeen() {
		viewModel.seasonActionEvent.observe(viewLifecycleOwner, Observer(::handleMarkAsSeenResult))
	}

	private fun handleMarkAsSeenResult(result: Result<Unit>) {
		if (result.isSuccess) {
			analytics.logEvent("season_marked_as_seen", null)

			RatePrompt.maybeShowRatePrompt(requireActivity())
		} else {
			ErrorMessages.createErrorToast(requireContext(),
				R.string.error_message_marking_season_as_seen,
				result.exceptionOrNull()!!)
		}
	}

	private fun handleAddToHistoryResult(result: Result<Unit>) {
		// Success is silent here, unlike handleMarkAsSeenResult.
		if (result.isFailure) {
			ErrorMessages.createErrorToast(requireContext(),
				R.string.error_message_adding_season_to_history,
				result.exceptionOrNull()!!)
		}
	}

	private fun addSeasonToHistory(season: Season) {
		viewModel.refreshSeason(season)
	}

	/**
	 * The action runs only on Continue. Cancel closes the dialog without calling it.
	 */
	private fun showConfirmDialog(action: () -> Unit) {
		AlertDialog.Builder(requireContext())
			.setTitle(R.string.confirmation_message)
			.setPositiveButton(R.string.action_continue) { _, _ -> action() }
			.setNegativeButton(R.string.action_cancel, null)
			.show()
	}

	private fun confirmThen(action: () -> Unit) {
		showConfirmDialog(action)
	}

	/**
	 * @param requestCode Identifier for integrate dialog result.
	 */
	private fun promptTraktIntegration(season: Season, requestCode: Int) {
		val intent = Intent(requireContext(), IntegrateTraktOAuthActivity::class.java)

		AlertDialog.Builder(requireContext())
			.setPositiveButton(R.string.action_integrate) { _, _ ->
				pendingSeason = season

				// pendingSeason is stored before the launch so that onActivityResult knows which
				// season to resume.
				startActivityForResult(intent, requestCode)
			}.setNegativeButton(R.string.action_cancel) { _, _ ->
				// Do nothing
			}.setMessage(getString(R.string.integrate_with_trakt_message))
			.show()
	}

	override fun onSaveInstanceState(outState: Bundle) {
		super.onSaveInstanceState(outState)

		outState.putSerializable("show", show)
		outState.putSerializable("season_to_add_to_history", pendingSeason)
	}

	override fun onResume() {
		super.onResume()

		// This local instance shadows the lazy analytics field.
		val analytics = FirebaseAnalytics.getInstance(requireActivity())

		analytics.logScreenView("Seasons", show)
	}

	override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
		super.onActivityResult(requestCode, resultCode, data)

		// Request code 1 is the one pickWatchDate passes. pendingSeason is cleared whatever the
		// result, so a cancelled sign-in drops the season.
		if (requestCode == 1) { // Add season to history
			if (resultCode == Activity.RESULT_OK) {
				// pickWatchDate checks the token again, so a failed sign-in that still returns OK
				// reopens the prompt.
				pickWatchDate(pendingSeason!!)
			}

			pendingSeason = null
		}
	}

	/**
	 * Without an access token this shows the integration prompt. Otherwise it opens the date
	 * dialog, where picking a date updates watched-at and cancelling asks for confirmation before
	 * refreshSeason.
	 */
	fun pickWatchDate(season: Season) {
		val remoteRepository = ServiceLocator.instance.remoteRepository

		if (remoteRepository.getAccessToken() == null) {
			promptTraktIntegration(season, 1)

			return
		}

		val dialog = WatchDateDialog.newForSeason(show, season)

		dialog.setListener(object : WatchDateDialog.Listener {
			override fun onDateSelected(date: ZonedDateTime?) {
				// A null date falls back to the current time.
				viewModel.updateSeasonWatchedAt(season, date ?: ZonedDateTime.now())
			}

			override fun onCancelled() {
				confirmThen { addSeasonToHistory(season) }
			}
		})
		dialog.show(childFragmentManager, null)
	}

	fun onSeasonSelected(season: Season) {
		// Throws if the seasons have not loaded, failed to load, or do not contain this season.
		val seasonItem = viewModel.seasonsState.value!!.getOrThrow().first {
			it.season == season
		}

		// The cast throws unless the item's progress is Watched.
		val progress = seasonItem.watchedProgress as ShowSeasonsViewModel.WatchedProgress.Watched
		// With 10 of 10 aired episodes completed, the user only confirms a refresh. With 7 of 10,
		// they pick a watch date instead.
		if (progress.numCompletedEpisodes == progress.numAiredEpisodes) {
			confirmThen { addSeasonToHistory(season) }
		} else {
			pickWatchDate(season)
		}
	}
}
