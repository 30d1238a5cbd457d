/*
 * A Consumer that, given the users dialog, passes it together with the stored activity to
 * DiscoverMoviesFormActivity.registerTraktUsersCallback.
 */
package discover

import app.trakt.picker.TraktUsersDialogFragment
import greenbits.moviepal.feature.search.discover.movies.form.view.DiscoverMoviesFormActivity
import java.util.function.Consumer

/**
 * Hands the users picked in the dialog back to the discover-movies form.
 */
class TraktUsersCallback(private val activity: DiscoverMoviesFormActivity) : Consumer<TraktUsersDialogFragment> {
    override fun accept(fragment: TraktUsersDialogFragment) = DiscoverMoviesFormActivity.registerTraktUsersCallback(activity, fragment)
}
