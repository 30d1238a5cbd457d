/*
 * From the show and episode extras, builds a ShowDetailViewModel and binds the seen, watchlist and
 * rate buttons to its LiveData. Clicks read the current value back from that LiveData. A
 * Result.Loading value is taken to mean the user has no Trakt sign-in, so those clicks open the
 * OAuth screen instead. Seen goes through EpisodeSeenDialog, and marking seen goes on through
 * WatchDateDialog to pick the time. Errors from the five update streams show a toast. The pager
 * holds the overview and comments pages, and comment counts are pushed into its adapter.
 */
package greenbits.moviepal.feature.tvshowdetails.episode.episode.view

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModelProvider
import androidx.viewpager.widget.ViewPager
import app.comments.CommentCountListener
import app.di.ServiceLocator
import app.lorlavo.support.Result
import app.model.Episode
import app.model.SeenStatus
import app.model.Show
import app.model.WatchlistStatus
import app.showdetail3.ShowDetailViewModel
import app.ui.ErrorMessages
import app.ui.showRatingDialog
import app.url.StillUrlBuilder
import app.url.TileSize
import app.watch.dialog.WatchDateDialog
import com.bumptech.glide.Glide
import com.google.android.material.tabs.TabLayout
import fenrerio.ShowPagerAdapter
import greenbits.moviepal.R
import greenbits.moviepal.feature.integration.trakt.oauth.view.IntegrateTraktOAuthActivity
import java.time.ZonedDateTime
import java.util.Locale

/**
 * An episode's screen: its still and title, the user's Trakt actions on it (seen at a date or not,
 * watchlist, rating) through the ShowDetailViewModel that its overview page shares, and the pages:
 * the overview and the comments, whose count the comments tab shows.
 */
class EpisodeActivity : AppCompatActivity(), CommentCountListener {
    private lateinit var pagerAdapter: ShowPagerAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_episode)
        val show = intent.getSerializableExtra("show") as Show
        val episode = intent.getSerializableExtra("episode") as Episode
        findViewById<TextView>(R.id.episode_screen_title).text = getString(R.string.episode_title, show.title, episode.season, episode.number, episode.title)
        val viewModel = ViewModelProvider(
            this, ShowDetailViewModel.ViewModelFactory(show, episode, ServiceLocator.configStore, ServiceLocator.remoteRepository, ServiceLocator.syncManager)
        )[ShowDetailViewModel::class.java]
        // The device's language code, for example "en", is handed to the view model.
        viewModel.setLanguage(Locale.getDefault().language)
        viewModel.getEpisodeImages().observe(this) { stills ->
            (stills.firstOrNull() as? StillUrlBuilder)?.let { Glide.with(this).load(it.build(TileSize.ORIGINAL)).into(findViewById<ImageView>(R.id.episode_still)) }
        }

        val seenButton = findViewById<Button>(R.id.episode_seen_button)
        // The label says "mark unseen" only for a loaded SEEN status. Loading, errors and any
        // other status show "mark seen".
        viewModel.getSeenResults().observe(this) { seenButton.setText(if (it.valueOrNull() == SeenStatus.SEEN) R.string.mark_unseen else R.string.mark_seen) }
        seenButton.setOnClickListener {
            // A click before any seen status exists is ignored.
            val status = viewModel.getSeenResults().value ?: return@setOnClickListener
            if (status is Result.Loading) return@setOnClickListener signIn()
            EpisodeSeenDialog.newInstance().apply {
                // A status that is not Success is shown to the dialog as UNKNOWN.
                setStatus(status.valueOrNull() ?: SeenStatus.UNKNOWN)
                setListener(object : EpisodeSeenDialog.SeenActionListener {
                    override fun onMarkSeen() = chooseWatchDate(show, episode, viewModel)

                    override fun onCancel() {}

                    override fun onMarkUnseen() {
                        viewModel.markUnseen()
                    }

                    // Deleting and marking unseen both end in markUnseen.
                    override fun onDelete() {
                        viewModel.markUnseen()
                    }
                })
            }.show(supportFragmentManager, null)
        }

        val watchlistButton = findViewById<Button>(R.id.episode_watchlist_button)
        viewModel.getWatchlistResults().observe(this) {
            watchlistButton.setText(if (it.valueOrNull() == WatchlistStatus.IN_WATCHLIST) R.string.remove_from_watchlist else R.string.add_to_watchlist)
        }
        watchlistButton.setOnClickListener {
            // Loading opens the sign-in. Success toggles the watchlist. An error or no value yet
            // does nothing.
            when (val status = viewModel.getWatchlistResults().value) {
                is Result.Loading -> signIn()
                is Result.Success -> if (status.result == WatchlistStatus.IN_WATCHLIST) viewModel.removeFromWatchlist() else viewModel.addToWatchlistNow()
                else -> {}
            }
        }

        val rateButton = findViewById<Button>(R.id.episode_rate_button)
        // A rating above 0, such as 8, shows the rated label with that number; 0 or less shows the
        // plain rate label.
        viewModel.getRating().observe(this) { rating ->
            rateButton.text = if (rating > 0) getString(R.string.movie_rated, rating) else getString(R.string.movie_rate)
        }
        rateButton.setOnClickListener {
            // The rate button is gated on the seen status being Loading, not on the rating's own
            // state.
            if (viewModel.getSeenResults().value is Result.Loading) return@setOnClickListener signIn()
            // The dialog starts at the current rating, or 0 when none has loaded, and sends the
            // chosen value to rateEpisode.
            showRatingDialog(this, viewModel.getRating().value ?: 0) { viewModel.rateEpisode(it) }
        }

        // Each update stream is watched only for errors; all of them share one toast message.
        for (updates in listOf<LiveData<out Result<*>>>(
            viewModel.getSeenUpdates(), viewModel.getUnseenUpdates(), viewModel.getWatchlistUpdates(), viewModel.getNotWatchlistUpdates(), viewModel.getRatingUpdates()
        )) {
            updates.observe(this) { result -> if (result is Result.Error) ErrorMessages.createErrorToast(this, R.string.cmn_text_status_error, result.error) }
        }

        pagerAdapter = ShowPagerAdapter(supportFragmentManager, this, show, episode)
        val pager = findViewById<ViewPager>(R.id.episode_pager)
        pager.adapter = pagerAdapter
        findViewById<TabLayout>(R.id.episode_tabs).setupWithViewPager(pager)
    }

    /**
     * Success yields its result; Loading and Error yield null.
     */
    private fun <T> Result<T>.valueOrNull(): T? = (this as? Result.Success)?.result

    private fun signIn() = startActivity(Intent(this, IntegrateTraktOAuthActivity::class.java))

    /** Asks when the episode was watched, then marks it seen at that time. */
    private fun chooseWatchDate(show: Show, episode: Episode, viewModel: ShowDetailViewModel) {
        // The selected time can be null and is passed to markSeen unchanged.
        WatchDateDialog.newForEpisode(show, episode.season, episode).apply {
            setListener(object : WatchDateDialog.Listener {
                override fun onCancelled() {}

                override fun onDateSelected(time: ZonedDateTime?) {
                    viewModel.markSeen(time)
                }
            })
        }.show(supportFragmentManager, null)
    }

    /**
     * The count is stored in the adapter, and notifyDataSetChanged makes the pager read its page
     * titles again, which updates the comments tab.
     */
    override fun onCommentCountChanged(count: Int) {
        pagerAdapter.setCount(count)
        pagerAdapter.notifyDataSetChanged()
    }
}
