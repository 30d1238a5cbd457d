/*
 * Reads the Show extra into a field that the pages adapter also uses, builds a
 * ShowDetailViewModel, and binds the backdrop, the watchlist button and the seen button. It then
 * attaches a four-page ViewPager2 with fixed tab titles. Each button's observer stores the latest
 * result in a local that its click listener captures, so a click acts on the last state shown. A
 * Loading result is treated as no Trakt sign-in and opens the OAuth screen. The seen state comes
 * from the show's completion percent, and the comment count appears in the fourth tab's label.
 */
package greenbits.moviepal.feature.tvshowdetails.tvshow.view

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import app.comments.CommentCountListener
import app.comments.CommentsFragment
import app.di.ServiceLocator
import app.image.ImageSize
import app.lorlavo.support.Result
import app.model.SeenStatus
import app.model.Show
import app.model.getShowCompletionPercent
import app.model.WatchlistStatus
import app.showdetails.ShowDetailFragment
import app.showdetail2.ShowDetailViewModel
import app.watch.dialog.WatchDateDialog
import app.trakt2.MediaIdentifier
import com.bumptech.glide.Glide
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import greenbits.moviepal.R
import greenbits.moviepal.feature.integration.trakt.oauth.view.IntegrateTraktOAuthActivity
import greenbits.moviepal.ui.util.ImageActivity
import movies.id.ShowKey
import tvshow.seasons.SeasonsFragment
import ui.overview.OverviewFragment
import java.time.ZonedDateTime

/**
 * A show's screen: its backdrop (a tap shows it on the whole screen), title, the user's seen state
 * of it (all aired episodes marked seen at a date, or now, or unmarked, through MarkSeenDialogFragment)
 * and place on the user's Trakt watchlist through the activity's ShowDetailViewModel, which its pages share, and the pages:
 * the overview, the guide (the user's next episode, the last and the next to air) and the seasons
 * with the user's progress in each, and the comments.
 */
class ShowActivity : AppCompatActivity(), CommentCountListener {
    /**
     * Set in onCreate before the pager is attached, because Pages.createFragment reads it for
     * every page.
     */
    private lateinit var show: Show

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_show)
        show = intent.getSerializableExtra("show") as Show
        findViewById<TextView>(R.id.show_screen_title).text = show.title
        val viewModel = ViewModelProvider(
            this, ShowDetailViewModel.ShowDetailViewModelFactory(show, ServiceLocator.syncManager, ServiceLocator.remoteRepository)
        )[ShowDetailViewModel::class.java]
        val backdrop = findViewById<ImageView>(R.id.show_backdrop)
        // Only the first backdrop builder is used. Its tap listener, which opens the image full
        // screen, is set only once a backdrop exists.
        viewModel.backdropUrlBuilders.observe(this) { backdrops ->
            backdrops.firstOrNull()?.let { builder ->
                Glide.with(this).load(builder.buildUrl(ImageSize.ORIGINAL)).into(backdrop)
                backdrop.setOnClickListener { ImageActivity.start(this, UrlBuilderImageSource(builder)) }
            }
        }

        val watchlistButton = findViewById<Button>(R.id.show_watchlist_button)
        // Shared by the observer and the click listener. It is null until the first emission, so
        // an early click does nothing.
        var status: Result<WatchlistStatus>? = null
        viewModel.watchlistRefreshTrigger.observe(this) { result ->
            status = result
            watchlistButton.setText(
                if ((result as? Result.Success)?.result == WatchlistStatus.IN_WATCHLIST) R.string.remove_from_watchlist else R.string.add_to_watchlist
            )
        }
        watchlistButton.setOnClickListener {
            // IN_WATCHLIST removes and NOT_IN_WATCHLIST adds. Otherwise only Loading opens the
            // sign-in; an error or no value does nothing.
            when ((status as? Result.Success)?.result) {
                WatchlistStatus.IN_WATCHLIST -> viewModel.removeFromWatchlist()
                WatchlistStatus.NOT_IN_WATCHLIST -> viewModel.addToWatchlist()
                else -> if (status is Result.Loading) startActivity(Intent(this, IntegrateTraktOAuthActivity::class.java))
            }
        }

        val seenButton = findViewById<Button>(R.id.show_seen_button)
        // Set by the observer and read by the click. A completion of 100 gives SEEN, any other
        // percent such as 80 gives NOT_SEEN, and a result that is not Success gives UNKNOWN.
        var seen = SeenStatus.UNKNOWN
        viewModel.refreshTrigger.observe(this) { result ->
            seen = (result as? Result.Success)?.result?.let { if (it.getShowCompletionPercent() == 100) SeenStatus.SEEN else SeenStatus.NOT_SEEN } ?: SeenStatus.UNKNOWN
            seenButton.setText(if (seen == SeenStatus.SEEN) R.string.mark_unseen else R.string.mark_seen)
        }
        seenButton.setOnClickListener {
            // As with the watchlist button, Loading sends the user to the Trakt sign-in instead of
            // opening the dialog.
            if (viewModel.refreshTrigger.value is Result.Loading) return@setOnClickListener startActivity(Intent(this, IntegrateTraktOAuthActivity::class.java))
            MarkSeenDialogFragment.create().apply {
                setSeenStatus(seen)
                setListener(object : MarkSeenDialogFragment.MarkSeenListener {
                    // Marking everything seen first asks for a date; a null date becomes the
                    // current time before loadEpisodesAiredOn.
                    override fun onMarkAllSeen() = WatchDateDialog.newForShow(show).apply {
                        setListener(object : WatchDateDialog.Listener {
                            override fun onCancelled() {}

                            override fun onDateSelected(time: ZonedDateTime?) {
                                viewModel.loadEpisodesAiredOn(time ?: ZonedDateTime.now())
                            }
                        })
                    }.show(supportFragmentManager, null)

                    override fun onMarkAsSeen() {
                        viewModel.loadWatchProgress()
                    }

                    override fun onMarkAsUnseen() {
                        // Unmarking is scheduled straight on the sync manager rather than through
                        // the view model.
                        ServiceLocator.syncManager.scheduleUnmarkSeen(show)
                    }

                    override fun onClose() {}

                    override fun onDismiss() {}
                })
            }.show(supportFragmentManager, null)
        }

        val pager = findViewById<ViewPager2>(R.id.pager)
        pager.adapter = Pages(this)
        // Titles are picked by position, so this list's order must match Pages.createFragment:
        // overview, guide, seasons, comments.
        TabLayoutMediator(findViewById(R.id.tabs), pager) { tab: TabLayout.Tab, position: Int ->
            tab.setText(listOf(R.string.tab_overview, R.string.guide, R.string.seasons, R.string.tab_comments)[position])
        }.attach()
    }

    override fun onCommentCountChanged(count: Int) {
        // Tab 3 is the comments page. getTabAt returns null before the tabs exist, and then
        // nothing changes. A count of 5 gives the comments label followed by " (5)".
        findViewById<TabLayout>(R.id.tabs).getTabAt(3)?.setText(getString(R.string.tab_comments) + " ($count)")
    }

    private inner class Pages(activity: AppCompatActivity) : FragmentStateAdapter(activity) {
        /**
         * Must equal the number of titles above. Any position past 2 creates the comments page.
         */
        override fun getItemCount(): Int = 4

        override fun createFragment(position: Int): Fragment = when (position) {
            0 -> OverviewFragment.newInstance(show)
            1 -> ShowDetailFragment.newInstance(show)
            2 -> SeasonsFragment.newInstance(show)
            else -> CommentsFragment.newInstance(MediaIdentifier.Show(ShowKey(show.traktId.id)))
        }
    }
}
