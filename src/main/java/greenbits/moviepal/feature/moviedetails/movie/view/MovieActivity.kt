/*
 * Builds a movie screen from the TitleDetails in the "movie" extra and serves as the
 * MovieDetailsView of a MovieDetailsPresenter. Button clicks call the presenter, and its callbacks
 * store the seen, watchlist, hidden and rating state in fields, then redraw all four button labels
 * through bindButtons(). MovieDetailViewModel also supplies the backdrop and rating. The presenter
 * is attached in onStart, stopped in onStop and destroyed in onDestroy. A two-page pager holds the
 * overview and comments, and the comment count comes back through CommentCountListener.
 */
package greenbits.moviepal.feature.moviedetails.movie.view

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import app.comments.CommentCountListener
import app.comments.CommentsFragment
import app.trakt2.MediaIdentifier
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import movies.id.MovieKey
import androidx.lifecycle.ViewModelProvider
import app.di.ServiceLocator
import app.lorlavo.support.shareIntent
import app.lorlavo.support.Result as TraktResult
import app.model.HiddenStatus
import app.model.SeenStatus
import app.model.TitleDetails
import app.model.WatchlistStatus
import app.movie2.MovieOverviewFragment
import app.movies3.MovieDetailsPresenter
import app.ui.ErrorMessages
import app.ui.showRatingDialog
import app.watch.dialog.WatchDateDialog
import com.bumptech.glide.Glide
import greenbits.moviepal.R
import greenbits.moviepal.feature.integration.trakt.oauth.view.IntegrateTraktOAuthActivity
import moviedetail.MovieDetailViewModel
import statusdialog.CustomListStatusFragment
import synevo.SelvaLorDialogFragment
import ui.MovieDetailsView
import java.time.ZonedDateTime

/**
 * A movie's screen: its backdrop and title, the user's Trakt actions on it (seen with a date,
 * rating, watchlist, hidden) through MovieDetailsPresenter, the user's Trakt lists and shared lists that hold it, the user's rating as the view model reads it, and the pages below: the
 * overview, which reads the movie from here, and the comments, whose count the comments tab shows.
 */
class MovieActivity : AppCompatActivity(), MovieDetailsView, CommentCountListener {
    /**
     * Readable from outside and set only in onCreate; reading it before then throws
     * UninitializedPropertyAccessException.
     */
    lateinit var titleDetails: TitleDetails
        private set
    private lateinit var presenter: MovieDetailsPresenter
    /**
     * These are the last reported states; each starts as UNKNOWN until the presenter reports. The
     * click handlers branch on them, and bindButtons() renders them.
     */
    private var seenStatus = SeenStatus.UNKNOWN
    private var watchlistStatus = WatchlistStatus.UNKNOWN
    private var hiddenStatus = HiddenStatus.UNKNOWN
    /**
     * 0 means not rated, so the rate button shows its plain label; a rating of 8 shows movie_rated
     * formatted with 8.
     */
    private var rating = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // If the extra is missing or holds another type, this cast throws and the screen fails on
        // start.
        titleDetails = intent.getSerializableExtra("movie") as TitleDetails
        setContentView(R.layout.activity_movie)
        findViewById<TextView>(R.id.movie_screen_title).text = titleDetails.title
        // The factory receives the movie; the view model lives as long as this activity's
        // ViewModelStore.
        val viewModel = ViewModelProvider(this, MovieDetailViewModel.Factory(titleDetails))[MovieDetailViewModel::class.java]
        // A null URL leaves the backdrop empty.
        viewModel.backdropImage.observe(this) { url ->
            url?.let { Glide.with(this).load(it).into(findViewById<ImageView>(R.id.movie_backdrop)) }
        }
        // Only a Success with a non-null result updates the rating; every other result is ignored
        // here.
        viewModel.ratings.observe(this) { rating -> (rating as? TraktResult.Success)?.result?.let { showRatingChanged(it) } }
        // A plain object, not a ViewModel, so each activity instance, including one recreated
        // after rotation, builds its own presenter.
        presenter = ServiceLocator.run {
            MovieDetailsPresenter(remoteRepository, notificationRepository, friendRepository, showRepository, profileRepository)
        }
        findViewById<View>(R.id.movie_seen_button).setOnClickListener {
            // A movie already seen is marked unseen straight away; any other state goes to
            // onPlayPressed.
            if (seenStatus == SeenStatus.SEEN) presenter.markUnseen(titleDetails) else presenter.onPlayPressed()
        }
        findViewById<View>(R.id.movie_rate_button).setOnClickListener {
            // The dialog opens at the current rating; the presenter gets the rating field as it
            // stands when the choice is made, plus the chosen value.
            showRatingDialog(this, rating) { presenter.setRating(titleDetails, rating, it) }
        }
        findViewById<View>(R.id.movie_watchlist_button).setOnClickListener {
            if (watchlistStatus == WatchlistStatus.IN_WATCHLIST) presenter.addToWatchlist(titleDetails)
            else presenter.checkWatchlist(titleDetails)
        }
        findViewById<View>(R.id.movie_hide_button).setOnClickListener {
            if (hiddenStatus == HiddenStatus.HIDDEN) presenter.checkHiddenStatus(titleDetails)
            else presenter.restoreMovie(titleDetails)
        }
        findViewById<View>(R.id.movie_lists_button).setOnClickListener {
            // Both list dialogs are shown untagged in the activity's fragment manager and receive
            // the movie.
            CustomListStatusFragment.newInstance(titleDetails).show(supportFragmentManager, null)
        }
        findViewById<View>(R.id.movie_shared_lists_button).setOnClickListener {
            SelvaLorDialogFragment.newInstance(titleDetails).show(supportFragmentManager, null)
        }
        val pager = findViewById<ViewPager2>(R.id.movie_pager)
        pager.adapter = object : FragmentStateAdapter(this) {
            override fun getItemCount(): Int = 2

            // Position 0 is the overview; position 1 is the comments for this movie's Trakt id.
            override fun createFragment(position: Int): Fragment =
                if (position == 0) MovieOverviewFragment.newInstance()
                else CommentsFragment.newInstance(MediaIdentifier.Movie(MovieKey(titleDetails.traktId.id)))
        }
        TabLayoutMediator(findViewById(R.id.movie_tabs), pager) { tab: TabLayout.Tab, position: Int ->
            tab.setText(if (position == 0) R.string.tab_overview else R.string.tab_comments)
        }.attach()
        // The three status loads are requested once per creation; their results arrive through the
        // view callbacks below.
        presenter.loadSeenStatus(titleDetails)
        presenter.loadWatchlistStatus(titleDetails)
        presenter.loadHiddenStatus(titleDetails)
        // The labels are drawn from the UNKNOWN defaults, so the buttons have text before any
        // status arrives.
        bindButtons()
    }

    override fun onCommentCountChanged(count: Int) {
        // Tab 1 is the comments tab; the label is rebuilt from the base string each time, so a
        // count of 12 shows as tab_comments followed by " (12)" and old counts do not pile up.
        findViewById<TabLayout>(R.id.movie_tabs).getTabAt(1)?.setText(getString(R.string.tab_comments) + " ($count)")
    }

    override fun onStart() {
        super.onStart()
        // Attached only while started; onStop and onDestroy hand the presenter the matching
        // teardown.
        presenter.attach(this)
    }

    override fun onStop() {
        presenter.stop()
        super.onStop()
    }

    override fun onDestroy() {
        presenter.destroy()
        super.onDestroy()
    }

    /**
     * This is the one place button labels come from state; every state setter updates its field
     * and then calls this.
     */
    private fun bindButtons() {
        findViewById<Button>(R.id.movie_seen_button)
            .setText(if (seenStatus == SeenStatus.SEEN) R.string.mark_unseen else R.string.mark_seen)
        findViewById<Button>(R.id.movie_rate_button).text =
            if (rating > 0) getString(R.string.movie_rated, rating) else getString(R.string.movie_rate)
        findViewById<Button>(R.id.movie_watchlist_button).setText(
            if (watchlistStatus == WatchlistStatus.IN_WATCHLIST) R.string.remove_from_watchlist else R.string.add_to_watchlist
        )
        findViewById<Button>(R.id.movie_hide_button)
            .setText(if (hiddenStatus == HiddenStatus.HIDDEN) R.string.movie_unhide else R.string.movie_hide)
    }

    /**
     * GONE also takes the progress view out of the layout.
     */
    override fun setLoading(loading: Boolean) {
        findViewById<View>(R.id.movie_progress).visibility = if (loading) View.VISIBLE else View.GONE
    }

    /**
     * An initial value and a change are handled the same way.
     */
    override fun showSeenStatus(seenStatus: SeenStatus) = showSeenStatusChanged(seenStatus)

    override fun showSeenStatusChanged(seenStatus: SeenStatus) {
        this.seenStatus = seenStatus
        bindButtons()
    }

    override fun hideCompleted() = showSeenStatusChanged(SeenStatus.SEEN)

    override fun unhideCompleted() = showSeenStatusChanged(SeenStatus.NOT_SEEN)

    /**
     * The status is not guessed; the presenter is asked to load it again.
     */
    override fun resetSeen() = presenter.loadSeenStatus(titleDetails)

    /** Asks when the movie was watched, then marks it seen at that time. */
    override fun play() {
        // onCancelled does nothing, so the seen state stays as it was.
        WatchDateDialog.newForMovie(titleDetails).apply {
            setListener(object : WatchDateDialog.Listener {
                override fun onCancelled() {}

                // A null time is passed to the presenter unchanged.
                override fun onDateSelected(time: ZonedDateTime?) = presenter.markSeenAt(titleDetails, time)
            })
        }.show(supportFragmentManager, null)
    }

    override fun showRating(rating: Int) = showRatingChanged(rating)

    override fun showRatingChanged(rating: Int) {
        // Stored so the next rating dialog opens at this value and the rate button shows it.
        this.rating = rating
        bindButtons()
    }

    override fun showWatchlistStatus(watchlistStatus: WatchlistStatus) {
        this.watchlistStatus = watchlistStatus
        bindButtons()
    }

    override fun showWatchlistLoaded() = showWatchlistStatus(WatchlistStatus.IN_WATCHLIST)

    override fun resetState() = showWatchlistStatus(WatchlistStatus.NOT_IN_WATCHLIST)

    override fun showWatchlistAdded() = showLoginPrompt()

    override fun showWatchlistMissing() = showLoginPrompt()

    override fun showHiddenStatus(hiddenStatus: HiddenStatus) = showHiddenStatusUpdated(hiddenStatus)

    override fun showHiddenStatusUpdated(hiddenStatus: HiddenStatus) {
        this.hiddenStatus = hiddenStatus
        bindButtons()
    }

    override fun showNotLoggedIn() = showLoginPrompt()

    /**
     * The Trakt sign-in screen is started without asking for a result.
     */
    override fun showLoginPrompt() {
        startActivity(Intent(this, IntegrateTraktOAuthActivity::class.java))
    }

    /**
     * Shares a plain-text Trakt movie link built from titleDetails.slug; shareIntent also gets the
     * movie title.
     */
    override fun share() {
        val intent = Intent(Intent.ACTION_SEND).setType("text/plain")
            .putExtra(Intent.EXTRA_TEXT, "https://trakt.tv/movies/" + titleDetails.slug)
        shareIntent(this, intent, titleDetails.title)
    }

    override fun showException(error: Exception) = showFailure(error)

    /**
     * Most failure callbacks end here as a toast from ErrorMessages.
     */
    override fun showFailure(error: Throwable) = ErrorMessages.showErrorToast(this, error)

    override fun showSeenFailure(error: Throwable) = showFailure(error)

    /**
     * After a failed unmark, the seen status is loaded again so the button is redrawn from a fresh
     * state.
     */
    override fun showUnseenFailure(error: Throwable) {
        showFailure(error)
        resetSeen()
    }

    override fun showSyncError(error: Throwable) = showFailure(error)

    override fun showWatchlistError(error: Exception) = showFailure(error)

    override fun showHiddenStatusError(error: Exception) = showFailure(error)
}
