/*
 * Supplies the three tabs of a season screen: episodes, overview and comments. It creates each
 * page's fragment and title by position. With BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT, only the
 * visible page is resumed. The selected season number affects only the comments tab title.
 */
package app.ui.season

import android.content.Context
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import greenbits.moviepal.R
import app.comments.CommentsFragment
import app.episodes.SeasonEpisodesFragment
import app.model.Season
import app.model.Show
import app.overview.OverviewFragment
import app.trakt2.MediaIdentifier

class SeasonPagerAdapter(fragmentManager: FragmentManager, private val context: Context, private val show: Show, private val season: Season) : FragmentPagerAdapter(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
    companion object {

        /**
         * Must match the positions handled in getItem and getPageTitle. A larger count would reach
         * their else branches and throw.
         */
        private const val PAGE_COUNT = 3
    }

    private var selectedSeasonNumber: Int? = null
    fun setSelectedSeasonNumber(selectedSeasonNumber: Int?) {
        this.selectedSeasonNumber = selectedSeasonNumber
    }

    override fun getCount(): Int = PAGE_COUNT

    override fun getItem(i: Int): Fragment = when (i) {
        0 -> SeasonEpisodesFragment.newInstance(show, season.seasonNumber)
        1 -> OverviewFragment.newInstance(show, season)
        2 -> CommentsFragment.newInstance(
            MediaIdentifier.Season(
                season.traktId,
                show.traktId,
                season.seasonNumber
            )
        )
        else -> throw RuntimeException("Unhandled position $i")
    }

    override fun getPageTitle(position: Int): CharSequence = when (position) {
        0 -> context.getString(R.string.header_episodes)
        1 -> context.getString(R.string.header_about)
        // Appends the selected number in parentheses when one is set. For example, 3 gives the
        // comments header followed by " (3)", and null adds nothing.
        2 -> context.getString(R.string.header_comments) +
                ((selectedSeasonNumber?.let { " ($it)" }) ?: "")
        else -> throw RuntimeException("Unhandled position $position")
    }
}
