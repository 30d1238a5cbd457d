/*
 * Show-specific media screen for AbstractMediaFragment. It supplies a placeholder Show, a show
 * strip adapter whose two callbacks forward to the view model's fetch methods, and an error
 * string. It also logs an analytics event when more items are requested.
 */
package app.welvofen

import android.content.Context
import app.media2.MediaPagingViewModel
import app.brivilio.AbstractMediaFragment
import app.brivilio.MediaAdapter
import app.brivilio.createShowStrip
import app.model.Show
import greenbits.moviepal.R

class WelvoFenScreen : AbstractMediaFragment<Show>() {

    /**
     * Created once per fragment instance, so every createDummyItem call returns the same object.
     */
    private val dummyItem = Show.empty()

    override fun createDummyItem(): Show {
        return dummyItem
    }

    override fun createAdapter(context: Context, viewModel: MediaPagingViewModel): MediaAdapter<Show> {
        return createShowStrip(
                context,
                { viewModel.fetchMedium(it) },
                { viewModel.fetchLocalizedMedium(it) }
        )
    }

    override val errorTextRes: Int = R.string.api_more_shows_error

    override fun onLoadMore() {
        this.analytics.logEvent("init_screen_more_shows_request", null)
    }
}
