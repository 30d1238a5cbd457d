/*
 * Shows text-search results as a mixed list: one filter row, then movie, show, episode, person and
 * custom-list rows. The fragment gets a SearchViewModel scoped to its activity, observes its
 * result list and hands each list to a ListAdapter. The adapter picks a view type from each
 * entry's class and binds it with a matching holder. Chip changes in the filter row go back to the
 * view model through applyFilters. Tapping a result row opens that item's detail screen and saves
 * its title as a recent search suggestion.
 */
package app.diff

import android.content.Intent
import android.os.Bundle
import android.provider.SearchRecentSuggestions
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import app.di.ServiceLocator
import app.image.AltUrlBuilder
import app.image.ImageSize
import app.layout.nearestImageSizeByView
import app.model.TitleDetails
import app.lorlavo.support.DateFormats
import app.search.SearchViewModel
import app.ui.PosterLoader
import com.bumptech.glide.Glide
import com.google.android.material.chip.ChipGroup
import com.google.firebase.Firebase
import com.google.firebase.analytics.analytics
import greenbits.moviepal.feature.customlist.customlist.view.CustomListActivity
import greenbits.moviepal.feature.moviedetails.movie.view.MovieActivity
import greenbits.moviepal.feature.person_details.view.PersonDetailsActivity
import greenbits.moviepal.feature.search.simple.model.SearchResultEntry
import app.lists.ListEntry.CustomListEntry
import app.lists.ListEntry.EntryType
import app.lists.ListEntry.EpisodeEntry
import app.lists.ListEntry.Filters
import app.lists.ListEntry.MovieEntry
import app.lists.ListEntry.PersonEntry
import app.lists.ListEntry.ShowEntry
import greenbits.moviepal.feature.tvshowdetails.episode.episode.view.EpisodeActivity
import greenbits.moviepal.feature.tvshowdetails.tvshow.view.ShowActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import java.util.HashSet
import java.util.Locale

internal class SearchFragment : Fragment() {

    /**
     * Assigned in onViewCreated, after the adapter exists. The bind and click code read it safely
     * because entries only reach the adapter through the observer, which is registered after this
     * assignment.
     */
    private lateinit var viewModel: SearchViewModel
    private lateinit var adapter: SearchResultAdapter
    private lateinit var recyclerView: RecyclerView
    /**
     * Created in onCreate so that every row click handler in the adapter can record the picked
     * title with saveRecentQuery.
     */
    private lateinit var searchRecentSuggestions: SearchRecentSuggestions

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The authority string and mode given here have to match the suggestions provider's own
        // settings for saved queries to be shared with the search UI.
        searchRecentSuggestions = SearchRecentSuggestions(requireContext(), "greenbits.moviepal.feature.search.simple.view.SimpleSearchSuggestionsProvider", 1)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(2131493123, container, false)
        // A new adapter is made each time the view is created. It stays empty until the first
        // result list arrives from the view model.
        adapter = SearchResultAdapter()
        recyclerView = view.findViewById<RecyclerView>(2131296991)
        recyclerView.adapter = adapter
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val viewModelFactory = SearchViewModel.SearchViewModelFactory(ServiceLocator.syncRepository, ServiceLocator.configStore)
        // The ViewModelProvider owner is the activity, not this fragment. The same SearchViewModel
        // instance is therefore shared with anything else in that activity that asks for it, and
        // it outlives this fragment's view.
        viewModel = ViewModelProvider(requireActivity(), viewModelFactory).get(SearchViewModel::class.java)

        // Insets are hooked before results are observed. Both need the view in place, and the
        // observer needs viewModel, which is assigned just above.
        applyWindowInsets(recyclerView)
        observeSearchResults()
    }

    private fun applyWindowInsets(view: View) {
        // The padding is recomputed each time insets are dispatched to the list, so it follows the
        // navigation bar as that bar changes.
        ViewCompat.setOnApplyWindowInsetsListener(view) { v, insets -> applyInsetsPadding(view, v, insets) }
    }

    private fun applyInsetsPadding(root: View, v: View, insets: WindowInsetsCompat): WindowInsetsCompat {
        // Only the navigation-bar bottom inset is used. For example, with a 48 px bar the list
        // gets 48 px of bottom padding, and its left, top and right padding are kept as they were.
        val bottom = insets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom
        root.setPadding(root.paddingLeft, root.paddingTop, root.paddingRight, bottom)
        // The insets are handed back unchanged rather than consumed.
        return insets
    }

    private fun observeSearchResults() {
        // Observing with viewLifecycleOwner ties the subscription to this view. When the view is
        // destroyed the observer is removed, and a recreated view registers a fresh one without
        // duplicating it.
        viewModel.getSearchResults().observe(viewLifecycleOwner) { entries -> submitResults(entries) }
    }

    private fun submitResults(entries: List<SearchResultEntry>) {
        // ListAdapter compares the new list with the current one through ListItemDiffCallback and
        // updates only the rows that differ.
        adapter.submitList(entries)
    }

    companion object {
    }

    private inner class SearchResultAdapter : ListAdapter<SearchResultEntry, RecyclerView.ViewHolder>(ListItemDiffCallback()) {
        /**
         * Each entry subtype maps to a fixed type number from 1 to 6. The when has no else branch,
         * so the compiler requires every subtype of SearchResultEntry to be listed here.
         */
        override fun getItemViewType(position: Int): Int {
            val entry = getItem(position)
            return when (entry) {
                is Filters -> 1
                is MovieEntry -> 2
                is ShowEntry -> 3
                is EpisodeEntry -> 4
                is PersonEntry -> 5
                is CustomListEntry -> 6
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val layoutInflater = LayoutInflater.from(parent.context)

            // These numbers must match getItemViewType exactly. Any other value throws, so a new
            // entry type needs a case in both methods.
            return when (viewType) {
                1 -> FilterViewHolder(layoutInflater.inflate(2131492977, parent, false))
                2 -> MovieViewHolder(layoutInflater.inflate(2131493033, parent, false))
                3 -> ShowViewHolder(layoutInflater.inflate(2131493150, parent, false))
                4 -> EpisodeViewHolder(layoutInflater.inflate(2131492973, parent, false))
                5 -> PersonViewHolder(layoutInflater.inflate(2131493086, parent, false))
                6 -> CustomListViewHolder(layoutInflater.inflate(2131492950, parent, false))
                else -> throw RuntimeException("Unhandled view type $viewType")
            }
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            // The holder casts rely on the view-type mapping above. A holder created for type n is
            // always bound with an entry of the class that returned n.
            when (val item = getItem(position)) {
                is Filters -> bindFilter(holder as FilterViewHolder, item)
                is MovieEntry -> bindMovie(holder as MovieViewHolder, item)
                is PersonEntry -> bindPerson(holder as PersonViewHolder, item)
                is ShowEntry -> bindShow(holder as ShowViewHolder, item)
                is EpisodeEntry -> bindEpisode(holder as EpisodeViewHolder, item)
                is CustomListEntry -> bindCustomList(holder as CustomListViewHolder, item)
            }
        }

        private fun bindFilter(
            holder: FilterViewHolder,
            entry: Filters,
        ) {
            // Detach the listener so that restoring the chip states does not report a filter change
            holder.detachListener()
            // Each chip mirrors whether its type is in activeFilters. A type missing from the set
            // leaves its chip unchecked, so an empty set clears all five chips.
            holder.movieChip.isChecked = entry.activeFilters.contains(EntryType.MOVIE)
            holder.showChip.isChecked = entry.activeFilters.contains(EntryType.SHOW)
            holder.episodeChip.isChecked = entry.activeFilters.contains(EntryType.EPISODE)
            holder.personChip.isChecked = entry.activeFilters.contains(EntryType.PERSON)
            holder.customListChip.isChecked = entry.activeFilters.contains(EntryType.CUSTOM_LIST)
            // The same listener instance is reattached only after all five chips are set, so the
            // user's later taps reach applyFilters again.
            holder.attachListener()
        }

        private fun bindMovie(
            holder: MovieViewHolder,
            entry: MovieEntry,
        ) {
            val movie = entry.movie

            // The title and year go through the MovieViewHolder extension functions defined
            // further down.
            loadPoster(holder.poster, entry, entry.posters)
            holder.bindTitle(movie)
            holder.bindYear(movie)
        }

        private fun bindShow(
            holder: ShowViewHolder,
            entry: ShowEntry,
        ) {
            holder.title.text = entry.show.title
            val year = entry.show.year
            // A year of 2019 is shown as "2019", formatted with the default locale. A null year
            // gives an empty subtitle.
            holder.subtitle.text = year?.let { String.format(Locale.getDefault(), "%d", it) } ?: ""

            val status = entry.show.status
            // Visibility is set in both branches because holders are recycled. A row reused from a
            // show with a status would otherwise keep the old label visible.
            if (status != null) {
                holder.details.visibility = View.VISIBLE
                holder.details.text = getString(status.labelResId)
            } else {
                holder.details.visibility = View.GONE
            }

            loadPoster(holder.poster, entry, entry.posters)
        }

        private fun bindEpisode(
            holder: EpisodeViewHolder,
            entry: EpisodeEntry,
        ) {
            holder.title.text = entry.show.title
            holder.subtitle.text = entry.episode.title
            val firstAired = entry.episode.firstAired
            // A missing first-air date shows a dash. The movie and show years fall back to an
            // empty string instead.
            holder.date.text = firstAired?.let { DateFormats.mediumDateFormatter().format(it) } ?: "—"
            // Null entries are dropped from the stills, and a null list passes through as null.
            // The callback reports this entry to the view model's onResultSelected.
            PosterLoader.loadPosterImageWithCallback(holder.poster, entry.stills?.filterNotNull()) {
                viewModel.onResultSelected(entry)
            }
        }

        private fun bindPerson(
            holder: PersonViewHolder,
            entry: PersonEntry,
        ) {
            // Person rows use their own image logic rather than loadPoster, because they switch
            // between a photo and a secondary image.
            bindPoster(holder, entry, entry.profilePictures)

            holder.name.text = entry.person.name
        }

        private fun bindCustomList(
            holder: CustomListViewHolder,
            entry: CustomListEntry,
        ) {
            holder.title.text = entry.list.name
            holder.subtitle.text = entry.list.user.username

            loadPoster(holder.poster, entry, entry.posters)
        }

        private fun loadPoster(
            poster: ImageView,
            result: SearchResultEntry,
            posters: List<AltUrlBuilder?>?,
        ) {
            // Shared by the movie, show and custom-list rows. Null posters are filtered out first,
            // and the callback hands this row's entry to onResultSelected.
            PosterLoader.loadPosterImage(poster, posters?.filterNotNull()) {
                viewModel.onResultSelected(result)
            }
        }

        private fun bindPoster(holder: PersonViewHolder, result: SearchResultEntry, profilePictures: List<AltUrlBuilder?>?) {
            // The drawable is cleared first so that a recycled holder does not briefly show the
            // previous person's photo while the new one loads.
            holder.photo.setImageDrawable(null)
            val context = holder.itemView.context
            if (profilePictures != null) {
                if (profilePictures.isNotEmpty()) {
                    holder.photo.visibility = View.VISIBLE
                    holder.secondaryImage.visibility = View.GONE

                    // Only the first picture is used. If that slot is null, photoUrl becomes null
                    // and Glide is asked to load null.
                    val imagePath = profilePictures[0]
                    // The requested size comes from nearestImageSizeByView, measured against the
                    // photo view, with ImageSize.W300 passed along.
                    val imageSize = nearestImageSizeByView(holder.photo, ImageSize.W300)
                    val photoUrl = imagePath?.buildUrl(imageSize)
                    Glide.with(context).load(photoUrl).into(holder.photo)
                } else {
                    // An empty picture list hides the photo and shows secondaryImage in its place.
                    holder.photo.visibility = View.GONE
                    holder.secondaryImage.visibility = View.VISIBLE
                }
            } else {
                // A null list keeps the photo view shown and hides the secondary image, the same
                // visibility as the non-empty case.
                holder.photo.visibility = View.VISIBLE
                holder.secondaryImage.visibility = View.GONE

                viewModel.onResultSelected(result)
            }
        }

        private fun MovieViewHolder.bindTitle(movie: TitleDetails) {
            title.text = movie.title
        }

        /**
         * Binds the release year, using the same empty-string rule as the show subtitle.
         */
        private fun MovieViewHolder.bindYear(movie: TitleDetails) {
            val year = movie.year
            this.year.text = year?.let { String.format(Locale.getDefault(), "%d", it) } ?: ""
        }

        private inner class EpisodeViewHolder(v: View) : RecyclerView.ViewHolder(v) {
            val poster: ImageView
            val title: TextView
            val subtitle: TextView
            val date: TextView

            init {
                poster = v.findViewById<ImageView>(2131296663)
                title = v.findViewById<TextView>(2131297060)
                subtitle = v.findViewById<TextView>(2131297152)
                date = v.findViewById<TextView>(2131297242)

                // The click listener is set once, when the holder is made, not on every bind. It
                // therefore looks up the current entry by position when clicked, instead of
                // capturing one entry.
                v.setOnClickListener { view: View ->
                    val position = bindingAdapterPosition
                    // The click is ignored when the holder has no adapter position, for example
                    // after its item is removed and before the layout settles.
                    if (position == RecyclerView.NO_POSITION) return@setOnClickListener
                    val context = view.context
                    // The cast holds because only episode entries are bound to this holder type.
                    val entry = getItem(position) as EpisodeEntry
                    val show = entry.show
                    val episode = entry.episode

                    val intent = Intent(context, EpisodeActivity::class.java)
                    intent.putExtra("show", show)
                    intent.putExtra("episode", episode)
                    context.startActivity(intent)

                    // The suggestion is saved after the activity starts, and it uses the episode's
                    // title rather than the show's title.
                    searchRecentSuggestions.saveRecentQuery(episode.title, null)
                }
            }
        }

        private inner class FilterViewHolder(v: View) : RecyclerView.ViewHolder(v) {
            val chipGroup: ChipGroup
            val movieChip: com.google.android.material.chip.Chip
            val showChip: com.google.android.material.chip.Chip
            val episodeChip: com.google.android.material.chip.Chip
            val personChip: com.google.android.material.chip.Chip
            val customListChip: com.google.android.material.chip.Chip
            private val listener: ChipGroup.OnCheckedStateChangeListener

            init {
                chipGroup = v.findViewById<ChipGroup>(2131296591)
                movieChip = v.findViewById<com.google.android.material.chip.Chip>(2131296787)
                showChip = v.findViewById<com.google.android.material.chip.Chip>(2131297061)
                episodeChip = v.findViewById<com.google.android.material.chip.Chip>(2131296568)
                personChip = v.findViewById<com.google.android.material.chip.Chip>(2131296940)
                customListChip = v.findViewById<com.google.android.material.chip.Chip>(2131296495)
                // Builds the selected set from the currently checked chip ids. If nothing is
                // checked the set is empty, and that empty set is still passed to applyFilters.
                listener = ChipGroup.OnCheckedStateChangeListener { group: ChipGroup, checkedIds: List<Int> ->
                    val selected = HashSet<EntryType>()
                    if (checkedIds.contains(movieChip.id)) selected.add(EntryType.MOVIE)
                    if (checkedIds.contains(showChip.id)) selected.add(EntryType.SHOW)
                    if (checkedIds.contains(episodeChip.id)) selected.add(EntryType.EPISODE)
                    if (checkedIds.contains(personChip.id)) selected.add(EntryType.PERSON)
                    if (checkedIds.contains(customListChip.id)) selected.add(EntryType.CUSTOM_LIST)

                    // An analytics event is logged on each reported change, before the filters are
                    // applied.
                    Firebase.analytics.logEvent("text_search_filter_clicked", null)

                    viewModel.applyFilters(selected)
                }
                // The listener is kept in a field so that detachListener and attachListener can
                // remove it and restore the same instance around bindFilter.
                chipGroup.setOnCheckedStateChangeListener(listener)
            }

            fun detachListener() {
                chipGroup.setOnCheckedStateChangeListener(null)
            }

            fun attachListener() {
                chipGroup.setOnCheckedStateChangeListener(listener)
            }
        }

        private inner class CustomListViewHolder(v: View) : RecyclerView.ViewHolder(v) {
            val poster: ImageView
            val title: TextView
            val subtitle: TextView

            init {
                poster = v.findViewById<ImageView>(2131296663)
                title = v.findViewById<TextView>(2131297152)
                subtitle = v.findViewById<TextView>(2131296386)

                // Follows the same position check and cast as the other rows. It opens the
                // custom-list screen and records the list's name as the suggestion.
                v.setOnClickListener { view: View ->
                    val position = bindingAdapterPosition
                    if (position == RecyclerView.NO_POSITION) return@setOnClickListener
                    val context = view.context
                    val entry = getItem(position) as CustomListEntry
                    val list = entry.list

                    val intent = Intent(context, CustomListActivity::class.java)
                    intent.putExtra("custom_list", list)
                    context.startActivity(intent)

                    searchRecentSuggestions.saveRecentQuery(list.name, null)
                }
            }
        }

        private inner class ShowViewHolder(v: View) : RecyclerView.ViewHolder(v) {
            val poster: ImageView
            val title: TextView
            val subtitle: TextView
            val details: TextView

            init {
                poster = v.findViewById<ImageView>(2131296663)
                title = v.findViewById<TextView>(2131297152)
                subtitle = v.findViewById<TextView>(2131297242)
                details = v.findViewById<TextView>(2131297102)
                // Passes the whole show object as the "show" extra, then records the show title as
                // a recent query.
                v.setOnClickListener { view: View ->
                    val position = bindingAdapterPosition
                    if (position == RecyclerView.NO_POSITION) return@setOnClickListener
                    val context = view.context
                    val entry = getItem(position) as ShowEntry
                    val show = entry.show

                    val intent = Intent(context, ShowActivity::class.java)
                    intent.putExtra("show", show)
                    context.startActivity(intent)

                    searchRecentSuggestions.saveRecentQuery(show.title, null)
                }
            }
        }

        private inner class PersonViewHolder(v: View) : RecyclerView.ViewHolder(v) {
            val photo: ImageView
            val secondaryImage: ImageView
            val name: TextView

            init {
                photo = v.findViewById<ImageView>(2131296663)
                secondaryImage = v.findViewById<ImageView>(2131296947)
                name = v.findViewById<TextView>(2131297152)

                // Opens the person details screen with the person object, then saves the person's
                // name as a recent query.
                v.setOnClickListener { view: View ->
                    val position = bindingAdapterPosition
                    if (position == RecyclerView.NO_POSITION) return@setOnClickListener
                    val context = view.context
                    val entry = getItem(position) as PersonEntry
                    val person = entry.person

                    val intent = Intent(context, PersonDetailsActivity::class.java)
                    intent.putExtra("person", person)
                    context.startActivity(intent)

                    searchRecentSuggestions.saveRecentQuery(person.name, null)
                }
            }
        }

        private inner class MovieViewHolder(v: View) : RecyclerView.ViewHolder(v) {
            val poster: ImageView
            val title: TextView
            val year: TextView

            init {
                poster = v.findViewById<ImageView>(2131296663)
                title = v.findViewById<TextView>(2131297152)
                year = v.findViewById<TextView>(2131297242)

                // Opens the movie screen with the "movie" extra, then saves the movie's title as a
                // recent query.
                v.setOnClickListener { view: View ->
                    val position = bindingAdapterPosition
                    if (position == RecyclerView.NO_POSITION) return@setOnClickListener
                    val context = view.context
                    val entry = getItem(position) as MovieEntry
                    val movie = entry.movie

                    val intent = Intent(context, MovieActivity::class.java)
                    intent.putExtra("movie", movie)
                    context.startActivity(intent)

                    searchRecentSuggestions.saveRecentQuery(movie.title, null)
                }
            }
        }
    }
}
