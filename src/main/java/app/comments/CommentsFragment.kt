/*
 * Shows the paged comments for one media subject in a RecyclerView and lets the user change their
 * sort order, load more pages by scrolling, and open the screen that writes a comment.
 * CommentsViewModel holds the comment list, sort filter and paging state, and the fragment only
 * forwards user actions to it and reacts to its LiveData with list updates, toasts, visibility
 * changes and analytics events. The subject must be set through newInstance or restored from saved
 * state before onCreate builds the view model. The host activity must implement
 * CommentCountListener, which receives every non-null comment count.
 */
package app.comments

import app.comment.CommentFormatter
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.android.material.chip.ChipGroup
import com.google.firebase.analytics.FirebaseAnalytics
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import app.di.ServiceLocator
import greenbits.moviepal.R
import greenbits.moviepal.ui.comments.view.CommentAdapter
import greenbits.moviepal.ui.comments.view.WriteCommentActivity
import app.comments2.CommentWithMetadata
import app.trakt2.Comment
import app.trakt2.MediaIdentifier as CommentSubject
import app.trakt2.CommentsFilter
import app.lorlavo.support.AnalyticsLogger
import app.ui.ErrorMessages
import app.comments2.CommentsViewModel

class CommentsFragment : Fragment() {

  companion object {
    /**
     * The subject is set directly on the new instance, and onSaveInstanceState stores it so
     * onCreate can restore it after the fragment is recreated.
     */
    @JvmStatic fun newInstance(subject: CommentSubject): CommentsFragment {
      return CommentsFragment()
          .apply { this.subject = subject }
    }
  }

  private lateinit var viewModel: CommentsViewModel
  private lateinit var analytics: FirebaseAnalytics
  private lateinit var subject: CommentSubject
  private lateinit var broadcastManager: LocalBroadcastManager
  private lateinit var adapter: CommentAdapter
  /**
   * Nullable because it exists only after onCreateView has run. onSaveInstanceState skips saving
   * it while it is null.
   */
  private var layoutManager: LinearLayoutManager? = null
  private lateinit var noCommentsExistView: TextView
  private lateinit var initialLoadingIndicator: ProgressBar
  private lateinit var sortOrderChipGroup: ChipGroup

  private fun observeComments() {
    viewModel.commentsLiveData.observe(viewLifecycleOwner, { submitComments(it) })
  }

  private fun submitComments(comments: List<CommentWithMetadata>?) {
    adapter.submitList(comments)
  }

  private fun observeHighlightedComment() {
    viewModel.stateMessage.observe(viewLifecycleOwner, { highlightComment(it) })
  }

  private fun highlightComment(commentHash: String?) {
    adapter.highlightComment(commentHash)
  }

  private fun observeLoadError() {
    viewModel.errorEvent.observe(viewLifecycleOwner, { showLoadError(it) })
  }

  /**
   * Hides the loading indicator here as well, so a failed load does not leave it showing.
   */
  private fun showLoadError(exception: Exception) {
    initialLoadingIndicator.visibility = View.GONE
    ErrorMessages.createErrorToast(requireContext(), R.string.error_loading_comments, exception)
  }

  private fun observePostError() {
    viewModel.decrementedEvent.observe(viewLifecycleOwner, { showPostError(it) })
  }

  private fun showPostError(exception: Exception) {
    ErrorMessages.createErrorToast(requireContext(), R.string.error_posting_comment, exception)
  }

  private fun observeActionError() {
    viewModel.hiddenEvent.observe(viewLifecycleOwner, { showActionError(it) })
  }

  private fun showActionError(exception: Exception) {
    ErrorMessages.createErrorToast(requireContext(), R.string.error_performing_action, exception)
  }

  private fun observeLoading() {
    viewModel.loadingLiveData.observe(viewLifecycleOwner, { updateLoading(it) })
  }

  private fun updateLoading(loading: Boolean) {
    initialLoadingIndicator.visibility = if (loading) View.VISIBLE else View.GONE
  }

  private fun createScrollListener(): RecyclerView.OnScrollListener {
    return object : RecyclerView.OnScrollListener() {
      override fun onScrolled(
        recyclerView: RecyclerView,
        dx: Int,
        dy: Int
      ) {
        // Only downward scrolls (positive dy) can trigger another page request.
        if (dy > 0) {
          val visibleItemCount = layoutManager!!.childCount
          val pastVisibleItems = layoutManager!!.findFirstVisibleItemPosition()

          // The count of items up to the last visible one. For example, with totalItemCount 40,
          // first visible position 15 and 6 children, 21 is at least 20, so another page is
          // requested. Every later downward scroll past that point calls getComments again, and
          // nothing here filters out repeated calls.
          val itemCount = pastVisibleItems + visibleItemCount
          // Load the next page once half of the loaded items have been reached
          if (itemCount >= (viewModel.totalItemCount * 0.5f)) {
            viewModel.getComments()
          }
        }
      }
    }
  }

  /**
   * The filter must be set and the old pages cleared before getComments runs, so the first page
   * fetched uses the new order.
   */
  private fun setSortOrder(commentFilter: CommentsFilter) {
    viewModel.filter = commentFilter
    viewModel.clearPages()
    viewModel.getComments()
  }

  // Reloads the comments newest first when a broadcast for this subject arrives
  private val sortChangeReceiver = object : BroadcastReceiver() {
    override fun onReceive(
      context: Context,
      intent: Intent
    ) {
      // If Newest is already checked, calling check() on it would not change the checked chip, so
      // the reload is started directly. Otherwise checking Newest fires the chip listener, which
      // sets the filter and reloads.
      if (sortOrderChipGroup.checkedChipId == R.id.chipNewest) {
        setSortOrder(CommentsFilter.NEWEST)
      } else {
        sortOrderChipGroup.check(R.id.chipNewest)
      }
    }
  }

  private fun setupSortChips() {
    sortOrderChipGroup.setOnCheckedChangeListener { _, checkedId ->
      onSortChipChecked(checkedId)
    }
  }

  private fun onSortChipChecked(checkedId: Int) {
    // A ChipGroup reports View.NO_ID when the checked chip is unchecked and no other chip becomes
    // checked.
    if (checkedId != View.NO_ID) {
      val commentFilter = when (checkedId) {
        R.id.chipOldest -> CommentsFilter.OLDEST
        R.id.chipNewest -> CommentsFilter.NEWEST
        R.id.chipLikes -> CommentsFilter.LIKES
        R.id.chipHighestRated -> CommentsFilter.HIGHEST_RATED
        else -> throw RuntimeException("Unhandled chip ID")
      }
      // The analytics event is logged before the reload, and only for an actual chip selection.
      AnalyticsLogger.logEvent(analytics, "comments_sort_order", commentFilter.toAnalyticsName())
      setSortOrder(commentFilter)
    } else {
      // Nothing checked: check the chip of the current sort order again
      when (val sortOrder = viewModel.filter) {
        CommentsFilter.OLDEST -> sortOrderChipGroup.check(R.id.chipOldest)
        CommentsFilter.NEWEST -> sortOrderChipGroup.check(R.id.chipNewest)
        CommentsFilter.LIKES -> sortOrderChipGroup.check(R.id.chipLikes)
        CommentsFilter.HIGHEST_RATED -> sortOrderChipGroup.check(R.id.chipHighestRated)
        else -> throw RuntimeException("Unhandled sort order $sortOrder")
      }
    }
  }

  private fun registerSortReceiver() {
    // The receiver listens for the action string that CommentFormatter.format2 builds from this
    // subject, so it only hears broadcasts sent with that same action.
    val intentMessage = CommentFormatter.format2(subject)
    broadcastManager.registerReceiver(
        sortChangeReceiver,
        IntentFilter(intentMessage)
    )
  }

  private fun observeCommentCount() {
    viewModel.pageCountLiveData.observe(
        viewLifecycleOwner,
        { updateCommentCount(it) }
    )
  }

  private fun updateCommentCount(commentCount: Int?) {
    // A null count is ignored and leaves the no-comments view as it was. A count of 0 shows that
    // view and any other count hides it.
    if (commentCount != null) {
      // The cast relies on the check in onActivityCreated, which fails early if the host does not
      // implement the listener.
      val activity = requireActivity() as CommentCountListener
      activity.onCommentCountChanged(commentCount)
      if (commentCount == 0) {
        noCommentsExistView.visibility = View.VISIBLE
      } else {
        noCommentsExistView.visibility = View.GONE
      }
    }
  }

  private fun observeDeleteResult() {
    viewModel.postedEvent.observe(
        viewLifecycleOwner,
        { handleDeleteResult(it) })
  }

  /**
   * A successful result shows a confirmation toast and logs an analytics event. A failure shows an
   * error toast built from the exception.
   */
  private fun handleDeleteResult(result: Result<Unit>) {
    val exception = result.exceptionOrNull()
    if (exception == null) {
      Toast.makeText(requireContext(), R.string.message_comment_deleted, Toast.LENGTH_SHORT)
          .show()
      analytics.logEvent("comment_deleted", null)
    } else {
      ErrorMessages.createErrorToast(requireContext(), R.string.error_deleting_comment, exception)
    }
  }

  private fun observeLikes() {
    viewModel.removedEvent.observe(viewLifecycleOwner, {
      trackCommentLiked()
    })
  }

  private fun trackCommentLiked() {
    analytics.logEvent("comment_liked", null)
  }

  private fun observeUnlikes() {
    viewModel.incrementedEvent.observe(
        viewLifecycleOwner,
        {
          trackCommentUnliked()
        })
  }

  private fun trackCommentUnliked() {
    analytics.logEvent("comment_unliked", null)
  }

  override fun onActivityCreated(savedInstanceState: Bundle?) {
    super.onActivityCreated(savedInstanceState)
    // Fails at startup instead of at the first comment count update, when updateCommentCount would
    // otherwise fail its cast.
    if (requireActivity() !is CommentCountListener) {
      val name = CommentCountListener::class.java.simpleName
      throw RuntimeException(
          "Host activity must be a $name, because this fragment casts it to this type."
      )
    }
    // The count observer is registered here instead of in onCreateView with the others, after the
    // host type has been checked.
    observeCommentCount()
  }

  override fun onActivityResult(
    requestCode: Int,
    resultCode: Int,
    data: Intent?
  ) {
    super.onActivityResult(requestCode, resultCode, data)
    // Only request code 0 with RESULT_OK is handled. The returned intent is expected to carry a
    // serialized Comment under "comment", and the view model applies it to its local list.
    if (requestCode == 0 && resultCode == Activity.RESULT_OK) {
      val comment = data!!.getSerializableExtra("comment") as Comment
      viewModel.updateCommentLocally(comment)
    }
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // The subject must be restored before the factory below reads it, because the lateinit field
    // would otherwise be unset after recreation.
    if (savedInstanceState != null) {
      subject = savedInstanceState.getSerializable("comment_subject") as CommentSubject
    }
    // Must be set before registerSortReceiver runs further down.
    broadcastManager = LocalBroadcastManager.getInstance(requireContext())
    val subject = subject
    val factory = CommentsViewModel.Factory(
        subject = subject,
        commentsRepository = ServiceLocator.messageService,
        traktUsersRepository = ServiceLocator.eventDispatcher,
        traktStoreRepository = ServiceLocator.remoteRepository
    )
    viewModel = ViewModelProvider(
        this,
        factory
    )
        .get(CommentsViewModel::class.java)
    analytics = FirebaseAnalytics.getInstance(requireContext())
    // The adapter takes the view model, so the view model has to exist first.
    adapter = CommentAdapter(viewModel, this)
    // Registered in onCreate and unregistered in onDestroy, so broadcasts still arrive while the
    // view is torn down and recreated.
    registerSortReceiver()
    viewModel.ensureStarted()
  }

  override fun onCreateView(
    inflater: LayoutInflater,
    container: ViewGroup?,
    savedInstanceState: Bundle?
  ): View {
    val view = inflater.inflate(
        R.layout.fragment_comments,
        container,
        false
    )
    val recyclerView = view.findViewById<RecyclerView>(R.id.recyclerView)
    (recyclerView.itemAnimator as SimpleItemAnimator).setSupportsChangeAnimations(false)
    // Saved state is restored into the manager before it is attached, so the scroll position comes
    // back once the list is filled again.
    layoutManager = LinearLayoutManager(requireContext())
        .apply {
          if (savedInstanceState != null) {
            onRestoreInstanceState(savedInstanceState.getParcelable(STATE_LAYOUT_MANAGER))
          }
        }
    recyclerView.layoutManager = layoutManager
    recyclerView.adapter = adapter
    recyclerView.setHasFixedSize(true)
    recyclerView.addOnScrollListener(createScrollListener())
    noCommentsExistView = view.findViewById(R.id.textViewNoCommentsExist)
    initialLoadingIndicator = view.findViewById(R.id.loading_container)
    sortOrderChipGroup = view.findViewById(R.id.chipGroupSortOrder)
    setupSortChips()
    view.findViewById<View>(R.id.write_comment).setOnClickListener {
      startActivity(WriteCommentActivity.createIntent(requireContext(), subject))
    }

    view.setupWindowInsets()
    // All of these observers are tied to viewLifecycleOwner. Each new view registers a fresh set,
    // and they stop when that view is destroyed.
    observeComments()
    observeLoadError()
    observeLoading()
    observeDeleteResult()
    observeHighlightedComment()
    observeLikes()
    observeUnlikes()
    observePostError()
    observeActionError()
    return view
  }

  private fun View.setupWindowInsets() {
    // The list gets bottom padding equal to the system bar inset, so its last items can scroll
    // clear of the navigation bar.
    ViewCompat.setOnApplyWindowInsetsListener(findViewById<View>(R.id.recyclerView)) { view, insets ->
      val navBarInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars())
      view.setPadding(
          view.paddingLeft,
          view.paddingTop,
          view.paddingRight,
          navBarInsets.bottom
      )
      // Each listener returns the insets unchanged, so they are not consumed for other views.
      insets
    }
    // The empty-state text and the loading container move up with a bottom margin instead of
    // padding.
    ViewCompat.setOnApplyWindowInsetsListener(findViewById<View>(R.id.textViewNoCommentsExist)) { view, insets ->
      val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
      (view.layoutParams as ViewGroup.MarginLayoutParams).bottomMargin = systemBars.bottom
      insets
    }
    ViewCompat.setOnApplyWindowInsetsListener(findViewById<View>(R.id.loading_container)) { view, insets ->
      val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
      (view.layoutParams as ViewGroup.MarginLayoutParams).bottomMargin = systemBars.bottom
      insets
    }
  }

  override fun onDestroy() {
    broadcastManager.unregisterReceiver(sortChangeReceiver)
    super.onDestroy()
  }

  override fun onResume() {
    super.onResume()
    // Maps the subject type to a screen name for analytics. For example, SEASON gives
    // "SeasonComments". The when covers every MediaType, so it needs no else branch.
    val subjectName = when (subject.type) {
      CommentSubject.MediaType.MOVIE -> "Movie"
      CommentSubject.MediaType.SHOW -> "Show"
      CommentSubject.MediaType.SEASON -> "Season"
      CommentSubject.MediaType.EPISODE -> "Episode"
      CommentSubject.MediaType.CUSTOM_LIST -> "CustomList"
    }
    val name = "${subjectName}Comments"
    val params = Bundle()
    params.putString("screen_name", name)
    params.putString("screen_class", name)
    analytics.logEvent("screen_view", params)
  }

  /**
   * Saves the subject along with the list position. The position is saved only if the view was
   * created.
   */
  override fun onSaveInstanceState(outState: Bundle) {
    super.onSaveInstanceState(outState)
    outState.putSerializable(
        "comment_subject",
        subject
    )
    val saveLayoutManager = layoutManager
    if (saveLayoutManager != null) {
      outState.putParcelable(
          STATE_LAYOUT_MANAGER,
          saveLayoutManager.onSaveInstanceState()
      )
    }
  }

}

/**
 * The Bundle key that onSaveInstanceState and onCreateView use to save and restore the layout
 * manager state.
 */
private const val STATE_LAYOUT_MANAGER = "layout_manager_state"
