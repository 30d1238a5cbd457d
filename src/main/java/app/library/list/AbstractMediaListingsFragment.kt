/*
 * Shows a paged media listing and switches between a grid child fragment and a prompt child
 * fragment, depending on the view model's result stream. The outer fragment builds a
 * `MediaSyncViewModel` through a serializable `ViewModelSupplier` and observes its results. It
 * swaps children by tag. The nested grid fragment calls the same supplier with the outer fragment
 * as owner, so both ask for the view model with the same owner. The grid handles paging on scroll
 * and error toasts. It also handles Trakt login prompts, watch-date dialogs and rating dialogs.
 * Items waiting on a login result are kept in saved state, so they survive recreation.
 */
package app.library.list

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.updatePadding
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import listings.LayoutMode
import com.google.firebase.analytics.FirebaseAnalytics
import com.iarcuschin.simpleratingbar.SimpleRatingBar
import app.ui.ErrorMessages
import greenbits.moviepal.R
import greenbits.moviepal.feature.integration.trakt.oauth.view.IntegrateTraktOAuthActivity
import navigation.NavigationBarProvider as AnchorViewProvider
import java.io.Serializable
import java.time.ZonedDateTime
import app.model.Medium
import app.model.Show
import app.model.TitleDetails
import app.di.ServiceLocator
import app.lorlavo.support.LanguageProvider
import app.lorlavo.support.Result
import app.lorlavo.support.AnalyticsLogger
import app.forecast.MediaItem
import app.forecast.MediaSyncViewModel
import app.watch.dialog.WatchDateDialog

/**
 * Subclasses choose the view model through `createViewModelSupplier` and the empty-state screen
 * through `createPromptFragment`; this class only decides which of the two child screens to show.
 */
abstract class AbstractMediaListingsFragment : Fragment(), AnchorViewProvider {
  companion object {
  }

  /**
   * Serializable so the grid fragment can put it in its saved-state bundle and rebuild the view
   * model after being recreated without `createGridFragment` running again.
   */
  interface ViewModelSupplier : Serializable {
    fun createViewModel(owner: Fragment): MediaSyncViewModel
  }

  /**
   * Assigned in `onCreate`; the observers set up in `onViewCreated` depend on it already being
   * set.
   */
  protected lateinit var viewModel: MediaSyncViewModel

  protected abstract fun createViewModelSupplier(): ViewModelSupplier
  protected abstract fun createPromptFragment(): Fragment

  /* Lifecycle methods */

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    viewModel = createViewModelSupplier().createViewModel(this)
    // The language code is pushed into the view model on every creation, before any results are
    // observed.
    viewModel.language = LanguageProvider.getLanguageCode()
  }

  override fun onCreateView(
    inflater: LayoutInflater, container: ViewGroup?,
    savedInstanceState: Bundle?
  ): View? {
    return inflater.inflate(R.layout.fragment_media_listings, container, false)
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
    // Starts on the grid; if a child with this tag already exists, for example after a
    // configuration change, nothing is replaced.
    showChildFragment("items_fragment") { createGridFragment() }
    viewModel.getResultsLive()
      .observe(viewLifecycleOwner) { state -> handleState(state) }
  }

  /* Private methods */

  private fun createGridFragment(): Fragment {
    return MediaListingsGridFragment().apply {
      viewModelSupplier = createViewModelSupplier()
    }
  }

  /**
   * Empty success with no further pages shows the prompt, and so does Loading. A null state shows
   * the grid. An error only raises a toast and leaves the current child in place. Example: a
   * Success with 0 items while `canLoadMore()` is true keeps the grid, because more pages may
   * still arrive.
   */
  private fun handleState(state: Result<List<MediaItem>>?) {
    when (state) {
      is Result.Success -> {
        if (state.result.isEmpty() && !viewModel.canLoadMore()) {
          showChildFragment("prompt_fragment") { createPromptFragment() }
        } else {
          showChildFragment("items_fragment") { createGridFragment() }
        }
      }
      is Result.Error -> {
        ErrorMessages.createErrorToast(requireContext(), R.string.response_listings_error, state.error)
      }
      is Result.Loading -> {
        showChildFragment("prompt_fragment") { createPromptFragment() }
      }
      null -> {
        showChildFragment("items_fragment") { createGridFragment() }
      }
    }
  }

  /**
   * Only the requested tag is checked. Because `replace` targets the same container, showing one
   * tag removes the other. Switching grid to prompt and back therefore builds a new grid through
   * the factory.
   */
  private fun showChildFragment(tag: String, factory: () -> Fragment) {
    val manager = childFragmentManager
    if (manager.findFragmentByTag(tag) != null) return
    manager.beginTransaction()
      .replace(R.id.container, factory(), tag)
      .commit()
  }

  /**
   * Asks the parent fragment first, then the hosting activity, and returns null if neither
   * provides a navigation bar.
   */
  override fun getNavigationBar(): View? {
      if (parentFragment is AnchorViewProvider) {
        return (parentFragment as AnchorViewProvider).getNavigationBar()
      }
      if (activity is AnchorViewProvider) {
        return (activity as AnchorViewProvider).getNavigationBar()
      }
      return null
    }

  /**
   * Renders the listing in a `RecyclerView` grid and reacts to every view-model event stream. It
   * needs `viewModelSupplier` set before `onCreate` on first creation; after recreation it reads
   * the supplier from the bundle.
   */
  class MediaListingsGridFragment : Fragment(), AnchorViewProvider {
    companion object {
    }

    /**
     * Set by `createGridFragment` on first creation and restored in `onCreate` otherwise; if it is
     * still unset when `onCreate` reads it, that read throws.
     */
    lateinit var viewModelSupplier: ViewModelSupplier
    private lateinit var adapter: MediaLibraryAdapter
    private lateinit var layoutManager: GridLayoutManager
    private lateinit var viewModel: MediaSyncViewModel
    private lateinit var loadingIndicator: ProgressBar

    /**
     * These three hold the item waiting on a Trakt login, one per request code (1 history, 2
     * watchlist, 3 rating), until `onActivityResult` consumes them.
     */
    private var itemToBeAddedToHistory: Medium? = null
    private var itemToBeAddedToWatchlist: Medium? = null
    private var itemToBeRated: Medium? = null

    /**
     * Set only while a rating dialog is open and cleared on dismiss; `applyListings` uses them to
     * keep the open dialog in step with fresh data.
     */
    private var ratingBar: SimpleRatingBar? = null
    private var ratingMedium: Medium? = null
    /**
     * Created without synchronization on first use, which happens inside an observer callback in
     * `handleRatingResult`.
     */
    private val analytics by lazy(LazyThreadSafetyMode.NONE) {
      FirebaseAnalytics.getInstance(requireContext())
    }

    /* Lifecycle methods */

    override fun onCreate(savedInstanceState: Bundle?) {
      super.onCreate(savedInstanceState)
      if (savedInstanceState != null) {
        viewModelSupplier = savedInstanceState.getSerializable("view_model_supplier")
          as ViewModelSupplier
        itemToBeAddedToHistory = savedInstanceState
          .getSerializable("item_to_be_added_to_history") as Medium?
        itemToBeAddedToWatchlist = savedInstanceState
          .getSerializable("item_to_be_added_to_watchlist") as Medium?
        itemToBeRated = savedInstanceState
          .getSerializable("item_to_be_rated") as Medium?
      }
      // The owner is the parent fragment, the same owner the outer fragment passes in its own
      // `onCreate`.
      viewModel = viewModelSupplier.createViewModel(requireParentFragment())
      // The adapter is built in `onCreate`, not `onCreateView`, so it outlives view recreation and
      // is reattached to each new `RecyclerView`.
      adapter = MediaLibraryAdapter(
        viewModel,
        this,
        onRateSelectedListener
      )
    }

    override fun onCreateView(
      inflater: LayoutInflater,
      container: ViewGroup?,
      savedInstanceState: Bundle?
    ): View? {
      val view = inflater.inflate(R.layout.fragment_media_grid, container, false)
      val listView = view.findViewById<RecyclerView>(R.id.media_list)
      // The column count comes from a resource, so it can vary by configuration.
      layoutManager = GridLayoutManager(requireContext(), resources.getInteger(R.integer.list_column_count))
      listView.layoutManager = layoutManager
      listView.adapter = adapter
      listView.setHasFixedSize(true)
      listView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
        private fun checkRequestNextPage() {
          // Example: with 100 items and the last fully visible at position 80, 80 >= 100 - 20
          // holds and a page is requested. This runs on every scroll event inside that range, so
          // `loadNextPage` can be called many times.
          val totalItemCount = layoutManager.itemCount
          val lastVisibleItem = layoutManager.findLastCompletelyVisibleItemPosition()
          // Request the next page once the last 20 items come into view
          if (lastVisibleItem >= totalItemCount - 20) {
            viewModel.loadNextPage()
          }
        }

        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
          // Zero-delta callbacks are ignored.
          if (dx == 0 && dy == 0) return
          // Only vertical movement dismisses the adapter's snackbar.
          if (dy != 0) adapter.dismissSnackbar()
          // Posting defers the paging check to a later message instead of running it inside the
          // scroll callback.
          recyclerView.post { checkRequestNextPage() }
        }
      })
      loadingIndicator = view.findViewById(R.id.progress_loading_indicator)
      // Bottom padding tracks the navigation bar inset so the last rows are not covered.
      applyWindowInsets(listView)

      // Observe data
      viewModel.getResultsLive()
        .observe(viewLifecycleOwner) { listings -> applyListings(listings) }
      viewModel.getUnwatchedErrorLive()
        .observe(viewLifecycleOwner) { error -> showFirstError(error) }
      viewModel.getWatchlistAddErrorLive()
        .observe(viewLifecycleOwner) { error -> showWatchlistError(error) }
      viewModel.getWatchedErrorLive()
        .observe(viewLifecycleOwner) { error -> showHistoryError(error) }
      viewModel.getWatchedDatePromptLive()
        .observe(viewLifecycleOwner) { medium -> showMediaSheet(medium) }
      viewModel.getWatchedLoginPromptLive()
        .observe(viewLifecycleOwner) { medium -> requestAddToHistory(medium) }
      viewModel.getWatchlistLoginPromptLive()
        .observe(viewLifecycleOwner) { medium -> requestAddToWatchlist(medium) }
      viewModel.getWatchlistRemoveErrorLive()
        .observe(viewLifecycleOwner) { error -> showRemoveError(error) }
      viewModel.getRatingErrorLive()
        .observe(viewLifecycleOwner) { error -> showRatingError(error) }
      viewModel.getRatingChangedLive()
        .observe(viewLifecycleOwner) { result -> handleRatingResult(result) }
      // Grid or list appearance comes from the local database and can change while the view is
      // alive.
      ServiceLocator.localDatabase
        .getAppearance()
        .observe(viewLifecycleOwner) { listingsAppearance ->
          applyListingsAppearance(listView, listingsAppearance)
        }

      // Allow automatic scrolling to the top of the list after an operation if the list is scrolled
      viewModel.getSortOrderChangedLive()
        .observe(viewLifecycleOwner) { registerScrollObserver(listView, it) }
      // A genre change registers the same one-shot scroll-to-top observer as a sort order change.
      viewModel.getGenresChangedLive()
        .observe(viewLifecycleOwner) { resetScrollObserver(listView, it) }
      return view
    }

    /**
     * The pending items are stored as `Serializable`; `onCreate` reads them back under the same
     * keys.
     */
    override fun onSaveInstanceState(outState: Bundle) {
      super.onSaveInstanceState(outState)
      outState.putSerializable("view_model_supplier", viewModelSupplier)
      outState.putSerializable("item_to_be_added_to_history", itemToBeAddedToHistory)
      outState.putSerializable("item_to_be_added_to_watchlist", itemToBeAddedToWatchlist)
      outState.putSerializable("item_to_be_rated", itemToBeRated)
    }

    /**
     * Request codes come from `promptTraktLogin`. On `RESULT_OK`, code 1 opens the watch-date
     * dialog, code 2 adds to the watchlist and code 3 opens the rating dialog at 0. All pending
     * items are cleared afterwards whatever the result, so a cancelled login drops the action.
     */
    override fun onActivityResult(
      requestCode: Int,
      resultCode: Int,
      data: Intent?
    ) {
      super.onActivityResult(requestCode, resultCode, data)
      if (resultCode == Activity.RESULT_OK) {
        when (requestCode) {
          1 -> {
            showMediaDialog(itemToBeAddedToHistory!!)
          }
          2 -> {
            viewModel.addToWatchlist(itemToBeAddedToWatchlist!!)
          }
          3 -> {
            showRatingDialog(itemToBeRated!!, 0)
          }
        }
      }
      itemToBeAddedToHistory = null
      itemToBeAddedToWatchlist = null
      itemToBeRated = null
    }

    /* Private methods */

    private fun applyWindowInsets(view: View) = run {
      ViewCompat.setOnApplyWindowInsetsListener(view) { _, insets ->
        val navigationBarInsets = insets.getInsets(WindowInsetsCompat.Type.navigationBars())
        view.updatePadding(bottom = navigationBarInsets.bottom)
        return@setOnApplyWindowInsetsListener insets
      }
    }

    /**
     * A one-shot observer: the first adapter change of any kind scrolls to position 0 and
     * unregisters the observer. Each trigger adds a new one, so the jump happens only after the
     * next list update.
     */
    private fun createScrollToTopObserver(listView: RecyclerView): RecyclerView.AdapterDataObserver {
      return object : RecyclerView.AdapterDataObserver() {
        private fun refreshScroll() {
          listView.scrollToPosition(0)
          adapter.unregisterAdapterDataObserver(this)
        }

        override fun onChanged() = refreshScroll()
        override fun onItemRangeChanged(positionStart: Int, itemCount: Int) = refreshScroll()
        override fun onItemRangeChanged(positionStart: Int, itemCount: Int, payload: Any?) = refreshScroll()
        override fun onItemRangeInserted(positionStart: Int, itemCount: Int) = refreshScroll()
        override fun onItemRangeMoved(fromPosition: Int, toPosition: Int, itemCount: Int) = refreshScroll()
        override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) = refreshScroll()
      }
    }

    /**
     * The LiveData value is ignored; the emission alone is the trigger.
     */
    private fun registerScrollObserver(listView: RecyclerView, _ignored: Unit?) {
      adapter.registerAdapterDataObserver(createScrollToTopObserver(listView))
    }

    private fun resetScrollObserver(listView: RecyclerView, _ignored: Unit?) {
      adapter.registerAdapterDataObserver(createScrollToTopObserver(listView))
    }

    /**
     * This and the four methods below each map one view-model error stream to an error toast with
     * its own message resource, asserting the error is non-null.
     */
    private fun showFirstError(error: Throwable?) {
      ErrorMessages.createErrorToast(requireContext(), R.string.response_generic_error, error!!)
    }

    private fun showRatingError(error: Throwable?) {
      ErrorMessages.createErrorToast(requireContext(), R.string.response_mark_rated_error, error!!)
    }

    private fun showHistoryError(error: Throwable?) {
      ErrorMessages.createErrorToast(requireContext(), R.string.response_mark_watched_error, error!!)
    }

    private fun showWatchlistError(error: Throwable?) {
      ErrorMessages.createErrorToast(requireContext(), R.string.response_mark_watchlisted_error, error!!)
    }

    private fun showRemoveError(error: Throwable?) {
      ErrorMessages.createErrorToast(requireContext(), R.string.response_removal_error, error!!)
    }

    /**
     * The item is remembered only if the user confirms the login dialog, because `afterConfirm`
     * runs in the positive-button handler.
     */
    private fun requestAddToHistory(n: Medium?) {
      promptTraktLogin(1) { itemToBeAddedToHistory = n }
    }

    private fun requestAddToWatchlist(n: Medium?) {
      promptTraktLogin(2) { itemToBeAddedToWatchlist = n }
    }

    /**
     * The loading indicator shows for a null result, or for an empty success while more pages can
     * load. Example: Success with 0 items and `canLoadMore()` true gives VISIBLE; Success with 0
     * items and no more pages gives GONE.
     */
    private fun applyListings(listings: Result<List<MediaItem>>?) {
      if (listings != null) {
        if (listings is Result.Success && listings.result.isEmpty() && viewModel.canLoadMore()) {
          this.loadingIndicator.visibility = View.VISIBLE
        } else {
          this.loadingIndicator.visibility = View.GONE
        }
      } else {
        this.loadingIndicator.visibility = View.VISIBLE
      }
      if (listings is Result.Success) {
        val listings_ = listings.result
        this.adapter.submitList(listings_)
        // After the list is submitted, a page that fits entirely on screen produces no scroll
        // event. This posted check requests the next page when the last item is fully visible.
        requireView().post {
          val totalItemCount = layoutManager.itemCount
          val lastVisibleItem = layoutManager.findLastCompletelyVisibleItemPosition()
          if (totalItemCount - 1 == lastVisibleItem && viewModel.canLoadMore()) {
            viewModel.loadNextPage()
          }
        }
        // An open rating dialog is refreshed to the item's current rating, or 0 if the item is no
        // longer in the list.
        if (ratingBar != null) {
          val item = listings_.find { it.medium == ratingMedium }
          ratingBar!!.rating = item?.rating?.toFloat() ?: 0f
        }
      }
    }

    /**
     * Compared by identity. Detaching and reattaching the adapter and layout manager discards the
     * recycled views, so rows are rebuilt for the new layout type before `notifyDataSetChanged`.
     */
    private fun applyListingsAppearance(listView: RecyclerView, listingsAppearance: LayoutMode) {
      if (adapter.layoutType !== listingsAppearance) {
        val layoutManager = listView.layoutManager
        val toggledAdapter = adapter
        toggledAdapter.layoutType = listingsAppearance
        listView.adapter = null
        listView.layoutManager = null
        listView.adapter = toggledAdapter
        listView.layoutManager = layoutManager
        toggledAdapter.notifyDataSetChanged()
      }
    }

    /**
     * A positive rating shows the rated message and 0 shows the unrated message; both log the
     * analytics event. Error shows a toast. Loading is treated as a request to log in, with the
     * medium remembered under code 3.
     */
    private fun handleRatingResult(result: Pair<Medium, Result<Int>>) {
      val medium = result.first
      val ratingResult = result.second
      if (ratingResult is Result.Success) {
        val rating = ratingResult.result
        if (rating > 0) {
          Toast.makeText(requireContext(), R.string.message_rated_success, Toast.LENGTH_SHORT)
            .show()
        } else {
          Toast.makeText(requireContext(), R.string.message_unrated_success, Toast.LENGTH_SHORT)
            .show()
        }
        AnalyticsLogger.logEvent(analytics, "show_rated", null)
      } else if (ratingResult is Result.Error) {
        ErrorMessages.showErrorToast(requireContext(), ratingResult.error)
      } else if (ratingResult is Result.Loading) {
        promptTraktLogin(3) { itemToBeRated = medium }
      }
    }

    /**
     * Declared as returning `Nothing`, so it can serve as a `when` branch that yields a dialog.
     */
    private fun throwUnsupportedMediaType(medium: Medium): Nothing {
      throw UnsupportedOperationException("Unsupported media type ${medium.javaClass}")
    }

    /**
     * Only `TitleDetails` and `Show` have a watch-date dialog. Both cancelling and choosing a date
     * mark the item watched; cancelling passes a null date.
     */
    private fun showMediaSheet(medium: Medium?) {
      val dialog = when (medium) {
        is TitleDetails -> {
          WatchDateDialog.newForMovie(medium)
        }

        is Show -> {
          WatchDateDialog.newForShow(medium)
        }

        else -> throwUnsupportedMediaType(medium!!)
      }.apply {
        setListener(object : WatchDateDialog.Listener {
          override fun onCancelled() {
            viewModel.markWatched(medium, null)
          }

          override fun onDateSelected(watchedDate: ZonedDateTime?) {
            viewModel.markWatched(medium, watchedDate)
          }
        })
      }
      dialog.show(childFragmentManager, null)
    }

    /**
     * Same flow as `showMediaSheet` but takes a non-null medium; it is called after a successful
     * login for code 1.
     */
    private fun showMediaDialog(medium: Medium) {
      val dialog = when (medium) {
        is TitleDetails -> {
          WatchDateDialog.newForMovie(medium)
        }

        is Show -> {
          WatchDateDialog.newForShow(medium)
        }

        else -> throw UnsupportedOperationException(
          "Unsupported media type ${medium.javaClass}"
        )
      }.apply {
        setListener(object : WatchDateDialog.Listener {
          override fun onCancelled() {
            viewModel.markWatched(medium, null)
          }

          override fun onDateSelected(watchedDate: ZonedDateTime?) {
            viewModel.markWatched(medium, watchedDate)
          }
        })
      }
      dialog.show(childFragmentManager, null)
    }

    /**
     * `afterConfirm` runs before the login activity starts, so the pending field is set before
     * `onActivityResult` can fire. Cancelling only closes the dialog.
     */
    private fun promptTraktLogin(requestCode: Int, afterConfirm: () -> Unit) {
      val loginIntent = Intent(requireContext(), IntegrateTraktOAuthActivity::class.java)
      AlertDialog.Builder(requireContext())
        .setPositiveButton(R.string.action_trakt_login) { _: DialogInterface?, _: Int ->
          afterConfirm()
          startActivityForResult(loginIntent, requestCode)
        }
        .setNegativeButton(R.string.action_cancel) { _: DialogInterface?, _: Int -> }
        .setMessage(getString(R.string.content_trakt_title))
        .show()
    }

    /**
     * Stores the bar and medium in fields so `applyListings` can update them while the dialog is
     * open. The label list has 11 entries indexed by the truncated rating. Example: a bar value of
     * 7.5 becomes index 7 and shows `value_rating_good`.
     */
    private fun showRatingDialog(medium: Medium, value: Int) {
      val dialogView = LayoutInflater.from(requireContext())
        .inflate(R.layout.dialog_rating, null)
      val ratingLabel = dialogView.findViewById<TextView>(R.id.rating_label)
      ratingBar = dialogView.findViewById(R.id.rating_bar)
      ratingMedium = medium
      AlertDialog.Builder(requireContext())
        .setView(dialogView)
        .setPositiveButton(R.string.action_ok) { _: DialogInterface?, _: Int ->
          val rating: Float = ratingBar!!.rating
          viewModel.setRating(medium, rating.toInt())
        }
        .setNegativeButton(R.string.action_cancel, null)
        .setOnDismissListener {
          // Clearing these on dismiss stops `applyListings` from touching a closed dialog's bar.
          ratingBar = null
          ratingMedium = null
        }
        .show()
      val labels = listOf(
        "",
        getString(R.string.value_rating_terrible),
        getString(R.string.value_rating_really_bad),
        getString(R.string.value_rating_bad),
        getString(R.string.value_rating_weak),
        getString(R.string.value_rating_ok),
        getString(R.string.value_rating_alright),
        getString(R.string.value_rating_good),
        getString(R.string.value_rating_really_good),
        getString(R.string.value_rating_loved),
        getString(R.string.value_rating_fantastic)
      )
      // The label listener is registered before the initial rating is set below.
      ratingBar!!.setOnRatingBarChangeListener { _: SimpleRatingBar?, rating: Float, _: Boolean ->
        ratingLabel.text = labels[rating.toInt()]
      }
      ratingBar!!.rating = value.toFloat()
    }

    /**
     * Assumes the parent fragment implements the provider and throws otherwise; the outer fragment
     * does.
     */
    override fun getNavigationBar() = (requireParentFragment() as AnchorViewProvider).getNavigationBar()

    /**
     * Initialized at construction, so it is ready when `onCreate` passes it to the adapter; it
     * opens the rating dialog at the given value.
     */
    private val onRateSelectedListener: (Medium, Int) -> Unit = { medium, rating ->
      showRatingDialog(medium, rating)
    }
  }
}
