/*
 * Builds the list and the prompt once per view, then redraws from the view model's LiveData. Each
 * Result toggles the list, the empty view and the prompt, and a Success submits rows to a diffing
 * adapter. Rows may lack progress or posters, and binding such a row asks the view model for them.
 * Tapping a row opens the show, and the connect button opens Trakt sign-in.
 */
package app.progress

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import app.lorlavo.support.Result
import app.model.getShowCompletionPercent
import app.ui.ErrorMessages
import app.ui.PosterLoader
import greenbits.moviepal.R
import greenbits.moviepal.feature.integration.trakt.oauth.view.IntegrateTraktOAuthActivity
import greenbits.moviepal.feature.tvshowdetails.tvshow.view.ShowActivity

/**
 * The progress page of the calendar tab: the shows the user watched on Trakt, how far the user is
 * in each and the next episode to watch, through the progress ShowDetailViewModel. Signed out of
 * Trakt, it asks to connect.
 */
class ProgressFragment : Fragment() {

    /**
     * Set in onCreate, which runs before onCreateView, so the view code can read it.
     */
    private lateinit var viewModel: ShowDetailViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Owned by the fragment, not its view, so loaded rows survive the view being rebuilt.
        viewModel = ViewModelProvider(this, ShowDetailViewModel.Factory())[ShowDetailViewModel::class.java]
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_progress, container, false)
        val list = view.findViewById<RecyclerView>(R.id.progress_list)
        val adapter = ProgressAdapter()
        list.layoutManager = LinearLayoutManager(requireContext())
        list.adapter = adapter
        val empty = view.findViewById<View>(R.id.progress_empty)
        val prompt = view.findViewById<View>(R.id.progress_prompt)
        prompt.findViewById<View>(R.id.connect_button).setOnClickListener {
            startActivity(Intent(requireContext(), IntegrateTraktOAuthActivity::class.java))
        }
        // viewLifecycleOwner ties the observer to the view, so a rebuilt view doesn't stack a
        // second observer for the fragment's lifetime.
        viewModel.getItemsLiveData().observe(viewLifecycleOwner) { state ->
            list.visibility = if (state is Result.Success && state.result.isNotEmpty()) View.VISIBLE else View.GONE
            empty.visibility = if (state is Result.Success && state.result.isEmpty()) View.VISIBLE else View.GONE
            prompt.visibility = if (state is Result.Loading) View.VISIBLE else View.GONE
            // Only Success touches the adapter, so after an Error the old rows stay in it even
            // though the list is hidden.
            when (state) {
                is Result.Success -> adapter.submitList(state.result)
                is Result.Error -> ErrorMessages.createErrorToast(requireContext(), R.string.response_listings_error, state.error)
                else -> {}
            }
        }
        return view
    }

    private inner class ProgressAdapter : ListAdapter<ProgressItem, ProgressHolder>(object : DiffUtil.ItemCallback<ProgressItem>() {
        /**
         * Identity is the show alone, so a row keeps its place when its progress or posters
         * arrive. The data-class equality below then rebinds it.
         */
        override fun areItemsTheSame(oldItem: ProgressItem, newItem: ProgressItem) = oldItem.show == newItem.show
        override fun areContentsTheSame(oldItem: ProgressItem, newItem: ProgressItem) = oldItem == newItem
    }) {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            ProgressHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_progress, parent, false))

        override fun onBindViewHolder(holder: ProgressHolder, position: Int) {
            val item = getItem(position)
            // Progress and posters are fetched as rows show; the view model loads each show once.
            if (item.progress == null) viewModel.refreshShow(item.show)
            if (item.posters == null) viewModel.loadImage(item)
            holder.title.text = item.show.title
            val progress = item.progress
            // A null progress puts the bar at 0 rather than leaving a recycled row's value.
            holder.bar.progress = progress?.getShowCompletionPercent() ?: 0
            // orEmpty clears text that a recycled holder kept from a previous row when there is no
            // progress.
            holder.count.text = progress?.let { getString(R.string.progress_episodes, it.numCompletedEpisodes, it.numAiredEpisodes) }.orEmpty()
            // Season, number and title fill the string in that order; the text is blank when there
            // is no next episode.
            holder.next.text = item.nextEpisode?.let { getString(R.string.progress_next_episode, it.season, it.number, it.title) }.orEmpty()
            // The poster list may still be null; it is passed as is, with a callback that does
            // nothing.
            PosterLoader.loadPosterImage(holder.poster, item.posters) { }
            holder.itemView.setOnClickListener {
                // The show goes as a Serializable extra under "show", so ShowActivity must read
                // that key.
                startActivity(Intent(requireContext(), ShowActivity::class.java).putExtra("show", item.show))
            }
        }
    }

    private class ProgressHolder(view: View) : RecyclerView.ViewHolder(view) {
        val poster: ImageView = view.findViewById(R.id.progress_poster)
        val title: TextView = view.findViewById(R.id.progress_title)
        val bar: ProgressBar = view.findViewById(R.id.progress_bar)
        val count: TextView = view.findViewById(R.id.progress_count)
        val next: TextView = view.findViewById(R.id.progress_next)
    }
}
