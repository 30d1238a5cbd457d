/*
 * Builds MediaAdapter instances for movie and show strips. Each gets an empty model as its dummy,
 * a click handler that opens the matching detail activity with the clicked item as an extra, and
 * the item's own title as the fallback label. The poster and translation callbacks pass through
 * unchanged. A (Medium) -> Unit function fits the (T) -> Unit parameter because function parameter
 * types are contravariant.
 */
package app.brivilio

import android.content.Context
import android.content.Intent
import app.model.Medium
import app.model.Show
import app.model.TitleDetails
import greenbits.moviepal.feature.moviedetails.movie.view.MovieActivity
import greenbits.moviepal.feature.tvshowdetails.tvshow.view.ShowActivity

fun createMovieStrip(
    context: Context,
    requestPosters: (Medium) -> Unit,
    requestTranslation: (Medium) -> Unit
): MediaAdapter<TitleDetails> {
    return MediaAdapter(
            context,
            TitleDetails.empty(),
            { item: TitleDetails ->
                val intent = Intent(context, MovieActivity::class.java)
                intent.putExtra("movie", item)
                context.startActivity(intent)
            },
            { item: TitleDetails -> item.title },
            requestPosters,
            requestTranslation
    )
}

fun createShowStrip(
    context: Context,
    requestPosters: (Medium) -> Unit,
    requestTranslation: (Medium) -> Unit
): MediaAdapter<Show> {
    return MediaAdapter(
            context,
            Show.empty(),
            { item: Show ->
                val intent = Intent(context, ShowActivity::class.java)
                intent.putExtra("show", item)
                context.startActivity(intent)
            },
            { item: Show -> item.title },
            requestPosters,
            requestTranslation
    )
}
