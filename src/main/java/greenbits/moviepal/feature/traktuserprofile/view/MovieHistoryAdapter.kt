/*
 * Feeds a RecyclerView with a user's watched movies, each row showing title, poster, relative
 * watch time and play count. ListAdapter diffs each submitted list through DiffCallback. Rows
 * count as the same item when their movie matches and as unchanged only when the whole item is
 * equal. Posters are drawn from the item's URL builders, and PosterLoader also gets a callback
 * that asks the view model for a poster URL. Tapping a row opens MovieActivity with the movie as
 * an extra.
 */
package greenbits.moviepal.feature.traktuserprofile.view

import android.content.Intent
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import app.friends.viewmodel.MovieHistoryItem
import app.friends.viewmodel.MovieHistoryViewModel
import app.friends.viewmodel.PosterUrlBuilder
import greenbits.moviepal.R
import greenbits.moviepal.feature.moviedetails.movie.view.MovieActivity
import app.model.TitleDetails
import java.time.Instant
import java.time.ZonedDateTime
import app.ui.PosterLoader

/**
 * Adapter for viewing movie history
 */
class MovieHistoryAdapter(private val viewModel: MovieHistoryViewModel)
	: ListAdapter<MovieHistoryItem, MovieHistoryAdapter.ViewHolder>(DIFF_CALLBACK) {

	/**
	 * View holder for a movie history item
	 */
	inner class ViewHolder internal constructor(itemView: View) : RecyclerView.ViewHolder(itemView) {
		val titleView: TextView = itemView.findViewById(R.id.movieTitle)
		val posterView: ImageView = itemView.findViewById(R.id.posterView)
		val timeView: TextView = itemView.findViewById(R.id.watchedTime)
		val countView: TextView = itemView.findViewById(R.id.playCount)

		init {
			// Set the listener on the overall item
			itemView.setOnClickListener {
				// adapterPosition is NO_POSITION while a row is being removed or rebound; the
				// check below avoids calling getItem with -1.
				val position = adapterPosition

				// Check if the item was removed from the list
				if (position != RecyclerView.NO_POSITION) {
					val context = itemView.context
					// The movie is read from the current list at click time, not captured at bind
					// time, so it matches the row's present position.
					val movie = getItem(position).movie

					val movieDetailsIntent = Intent(context, MovieActivity::class.java)
							.putExtra("movie", movie)

					context.startActivity(movieDetailsIntent)
				}
			}
		}
	}

	override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
		val inflater = LayoutInflater.from(parent.context)
		// Inflate the movie history item layout
		val view = inflater.inflate(R.layout.layout_movie_history_item, parent, false)
		return ViewHolder(view)
	}

	override fun onBindViewHolder(holder: ViewHolder, position: Int) {
		// The destructuring follows MovieHistoryItem's component order: movie, watchedAt, posters,
		// playCount.
		val (movie, watchedAt, posters, playCount) = getItem(position)

		bindTitle(holder, movie)
		bindPoster(holder, movie, posters)
		bindRelativeTime(holder, watchedAt)
		bindCount(holder, playCount)
	}

	private fun bindTitle(holder: ViewHolder, movie: TitleDetails) {
		holder.titleView.text = movie.title
	}

	private fun bindPoster(holder: ViewHolder, movie: TitleDetails, posters: List<PosterUrlBuilder?>?) {
		// Null builders are dropped and a null list stays null; the lambda asks the view model to
		// load a poster URL for this movie, and PosterLoader decides when to call it.
		PosterLoader.loadPosterImage(holder.posterView, posters?.filterNotNull()) {
			viewModel.loadPosterUrl(movie)
		}
	}

	private fun bindCount(holder: ViewHolder, playCount: Int?) {
		// A null count gives empty text and zero gives an em dash; for example, 3 gives "3".
		holder.countView.text = if (playCount == null) "" else (if (playCount == 0) "—" else String.format("%d", playCount))
	}

	private fun bindRelativeTime(holder: ViewHolder, watchedAt: ZonedDateTime) {
		// A minimum resolution of one day keeps spans under a day from being shown in minutes or
		// hours; a watch three days ago reads as a days-ago phrase.
		holder.timeView.text = DateUtils.getRelativeTimeSpanString(
			watchedAt.toInstant().toEpochMilli(),
			Instant.now().toEpochMilli(),
			DateUtils.DAY_IN_MILLIS
		)
	}

	private class DiffCallback : DiffUtil.ItemCallback<MovieHistoryItem>() {
		/**
		 * Full equality decides whether a row is rebound, so a changed play count or watch time
		 * refreshes it.
		 */
		override fun areContentsTheSame(oldItem: MovieHistoryItem, newItem: MovieHistoryItem): Boolean {
			return oldItem == newItem
		}

		override fun areItemsTheSame(oldItem: MovieHistoryItem, newItem: MovieHistoryItem): Boolean {
			// Items are the same when they refer to the same movie
			return oldItem.movie == newItem.movie
		}
	}

	companion object {
		/**
		 * One stateless callback instance is shared by every adapter.
		 */
		private val DIFF_CALLBACK: DiffUtil.ItemCallback<MovieHistoryItem> = DiffCallback()
	}
}
