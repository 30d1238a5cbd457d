/*
 * Reads the TraktUser extra, shows their name, and builds a FriendsViewModel for that user. The
 * backdrop and stats come from friendsResult and remoteStatusLiveData. The follow button is wired
 * only when the profile's slug differs from the signed-in user's. Three fragments for the genres,
 * history and watchlist are added once. Follow and unfollow outcomes arrive as events; an error
 * shows a toast and asks the view model to sync friends again.
 */
package greenbits.moviepal.feature.traktuserprofile.view

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import app.di.ServiceLocator
import app.friends.viewmodel.FriendsViewModel
import app.lorlavo.support.Result
import app.model.TraktUser
import app.trakt.FriendStatus
import app.trakt.FriendsRepository.FriendshipStatusResult
import app.ui.ErrorMessages
import com.bumptech.glide.Glide
import greenbits.moviepal.R

/**
 * A Trakt user's profile, opened with the user in "trakt_user" (from the drawer's avatar, comment
 * authors and friends): the backdrop of what they watched last, their numbers, a button to follow
 * or unfollow them, their genre scores, what they watched recently and their watchlist.
 */
class UserProfileActivity : AppCompatActivity() {
    private lateinit var viewModel: FriendsViewModel
    private lateinit var followButton: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_user_profile)
        val user = intent.getSerializableExtra("trakt_user") as TraktUser
        // A null display name falls back to the username.
        title = user.name ?: user.username
        findViewById<TextView>(R.id.profile_name).text = title
        followButton = findViewById(R.id.follow_button)

        viewModel = ViewModelProvider(
            this,
            FriendsViewModel.FriendsViewModelFactory(ServiceLocator.movieListRepository, ServiceLocator.configStore, user)
        )[FriendsViewModel::class.java]
        observeProfile()
        // One's own profile has nothing to follow.
        if (user.slug != ServiceLocator.remoteRepository.getSlug()) observeFollowing()

        // The fragments are added only on first creation, because the fragment manager restores
        // them after recreation; adding them again would stack copies.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .add(R.id.profile_genres, TraktUserProfileFragment.newInstance(user))
                .add(R.id.profile_history, RecentlyWatchedFragment.newInstance(user))
                .add(R.id.profile_watchlist, WatchlistFragment.create(user))
                .commit()
        }
    }

    private fun observeProfile() {
        viewModel.friendsResult.observe(this) { url ->
            val backdrop = findViewById<ImageView>(R.id.profile_backdrop)
            // A null URL hides the backdrop, and the view shows again as soon as a URL arrives.
            backdrop.visibility = if (url == null) View.GONE else View.VISIBLE
            Glide.with(this).load(url).into(backdrop)
        }
        viewModel.remoteStatusLiveData.observe(this) { result ->
            findViewById<TextView>(R.id.profile_stats).text = result.getOrNull()?.let {
                getString(R.string.user_stats, it.movieStats.watched, it.showStats.watched, it.episodeStats.watched)
            }
        }
    }

    private fun observeFollowing() {
        // A Failure or UserNotIntegratedWithTrakt state hides the button. Any other non-Status
        // state shows it disabled. A known status enables it. The label reads "follow" only for
        // NOT_FOLLOWING; any other status shows "unfollow".
        viewModel.followStatus.observe(this) { state ->
            val status = (state as? FriendshipStatusResult.Status)?.status
            followButton.visibility =
                if (state is FriendshipStatusResult.Failure || state is FriendshipStatusResult.UserNotIntegratedWithTrakt) View.GONE else View.VISIBLE
            followButton.isEnabled = status != null
            followButton.setText(if (status == FriendStatus.NOT_FOLLOWING) R.string.follow else R.string.unfollow)
            // The listener is replaced on each emission, so a click acts on the status of the last
            // state shown: NOT_FOLLOWING calls loadFollowers, anything else calls loadFollowing.
            followButton.setOnClickListener {
                if (status == FriendStatus.NOT_FOLLOWING) viewModel.loadFollowers() else viewModel.loadFollowing()
            }
        }
        // Follow and unfollow outcomes are handled the same way.
        viewModel.followersEvent.observe(this) { showFollowError(it) }
        viewModel.followingEvent.observe(this) { showFollowError(it) }
    }

    // A failed follow or unfollow leaves the button waiting, so the status is read again.
    private fun showFollowError(result: Result<*>) {
        // Only errors react here; a successful result leaves the screen as the status stream
        // updates it.
        if (result is Result.Error) {
            Toast.makeText(this, ErrorMessages.getErrorMessage(this, R.string.follow_error, result.error), Toast.LENGTH_LONG).show()
            viewModel.syncFriends()
        }
    }

    /** The watchlist's size in its heading; null while it loads or after an error. */
    fun setWatchlistCount(count: Int?) {
        // A null count shows the plain heading. A count such as 12 is formatted into
        // watchlist_count.
        findViewById<TextView>(R.id.watchlist_header).text =
            if (count == null) getString(R.string.watchlist_nav_item_title) else getString(R.string.watchlist_count, count)
    }
}
