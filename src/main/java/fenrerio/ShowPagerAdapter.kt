/*
 * Supplies the two tabs of an episode screen: position 0 is an overview of the given show and
 * episode, and position 1 is a comments list keyed by the episode's and show's trakt IDs. The
 * comments tab title can carry a count that the caller sets through setCount.
 */
package fenrerio

import android.content.Context
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import app.comments.CommentsFragment
import app.trakt2.MediaIdentifier
import greenbits.moviepal.R
import app.model.Episode
import app.model.Show
import ui.episode.EpisodeOverviewFragment

class ShowPagerAdapter(
        fragmentManager: FragmentManager,
        private val context: Context,
        private val show: Show,
        private val episode: Episode
) : FragmentPagerAdapter(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    /**
     * Null means no count is known, and the comments title is then shown without a number.
     */
    private var count: Int? = null

    fun setCount(count: Int?) {
        this.count = count
    }

    /**
     * Fixed at two pages, so getItem and getPageTitle throw for any position other than 0 or 1.
     */
    override fun getCount() = 2

    override fun getItem(position: Int): Fragment {
        return when (position) {
            0 -> EpisodeOverviewFragment.newInstance(show, episode)
            1 -> CommentsFragment.newInstance(MediaIdentifier.Episode(
                traktId = episode.traktId,
                showId = show.traktId,
                seasonNumber = episode.season,
                episodeNumber = episode.number
            ))
            else -> throw RuntimeException("Unhandled position $position")
        }
    }

    override fun getPageTitle(position: Int): CharSequence {
        return when (position) {
            0 -> context.getString(R.string.tab_overview)
            1 -> {
                val title = context.getString(R.string.tab_comments)
                // For example, a count of 12 gives the comments title followed by " (12)".
                if (count != null) "$title ($count)" else title
            }
            else -> throw RuntimeException("Unhandled position $position")
        }
    }

}
