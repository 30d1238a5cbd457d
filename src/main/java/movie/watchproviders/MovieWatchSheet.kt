/*
 * Shows a fully expanded bottom sheet listing where one movie can be streamed, rented or bought in
 * the chosen country. onCreate reads the Movie that newInstance put in the arguments and gets
 * WatchProvidersViewModel through its factory. onViewCreated attaches one ProviderAdapter per list
 * and observes the country, the three provider lists and the errors. Tapping the country opens a
 * picker. Tapping a provider logo opens a search URL for four known provider ids, or the view
 * model's watch link for any other id, and logs an analytics event.
 */
package movie.watchproviders

import greenbits.moviepal.R

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import app.countries.CountriesFragment
import app.di.ServiceLocator
import app.model.Movie
import app.lorlavo.support.AppUtils
import app.tmdb.model.TmdbClient
import app.tmdb.model.WatchProvider
import app.ui.ErrorMessages
import com.bumptech.glide.Glide
import com.google.android.material.bottomsheet.BottomSheetBehavior.STATE_EXPANDED
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.firebase.analytics.FirebaseAnalytics
import java.net.URLEncoder

class MovieWatchSheet : BottomSheetDialogFragment() {

    /**
     * Set in onCreate from the arguments and read when provider URLs are built.
     */
    private lateinit var movie: Movie
    private lateinit var viewModel: WatchProvidersViewModel
    /**
     * Set in onViewCreated. Each placeholder is shown only while its list is non-null and empty.
     */
    private lateinit var noRentProvidersView: View
    private lateinit var noBuyProvidersView: View
    private lateinit var noStreamProvidersView: View

    /**
     * The adapters are created along with the fragment so that onViewCreated can attach them. All
     * three send clicks to openProvider.
     */
    private val streamAdapter = ProviderAdapter(::onStreamProviderClicked)
    private val rentAdapter = ProviderAdapter(::onRentProviderClicked)
    private val buyAdapter = ProviderAdapter(::onBuyProviderClicked)


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Throws if no arguments are set or if the value is not a Movie; newInstance is what
        // stores it under KEY_MOVIE.
        movie = requireArguments().getSerializable(KEY_MOVIE) as Movie

        val tmdbApiService = TmdbClient.repository
        val watchCountryRepository = ServiceLocator.preferencesRepository

        val factory = WatchProvidersViewModel.ViewModelFactory(
            tmdbApiService,
            watchCountryRepository,
            movie.tmdbId
        )

        // The view model is scoped to this fragment, so it and its country collection outlive
        // configuration changes and end when the sheet is finished.
        viewModel = ViewModelProvider(
            this,
            factory
        ).get(WatchProvidersViewModel::class.java)
    }


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.movie_watch_bottom_sheet, container, false)
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The cast holds because a BottomSheetDialogFragment builds a BottomSheetDialog as its
        // dialog.
        val sheet: BottomSheetDialog = dialog as BottomSheetDialog
        // Means fully expanded
        sheet.behavior.state = STATE_EXPANDED

        view.findViewById<RecyclerView>(R.id.stream_availability_list).adapter = streamAdapter
        view.findViewById<RecyclerView>(R.id.rent_availability_list).adapter = rentAdapter
        view.findViewById<RecyclerView>(R.id.buy_availability_list).adapter = buyAdapter

        setupCountryView(view)
        setupWatchLink(view)
        setupSectionToggles(view)

        // These are assigned before the observers are registered, because the update methods write
        // these lateinit fields whenever a value arrives.
        noStreamProvidersView = view.findViewById(R.id.no_stream_available)
        noRentProvidersView = view.findViewById(R.id.no_rent_available)
        noBuyProvidersView = view.findViewById(R.id.no_buy_available)

        observeStreamProviders()
        observeRentProviders()
        observeBuyProviders()
        observeErrors()
    }


    private fun setupCountryView(view: View) {
        val countryView: TextView = view.findViewById(R.id.watch_providers_country)
        countryView.setOnClickListener { openCountryPicker() }

        // Each country emission replaces the label with the flag that AppUtils.countryCodeToFlag
        // makes from the code.
        viewModel.country.observe(viewLifecycleOwner, { showCountryName(countryView, it) })
    }


    private fun openCountryPicker() {
        // No result is read back here; the label and the lists change only when the view model's
        // country flow emits.
        CountriesFragment().show(childFragmentManager, null)
    }


    private fun showCountryName(view: TextView, country: String?) {
        view.text = AppUtils.countryCodeToFlag(country!!)
    }


    private fun setupWatchLink(view: View) {
        view.findViewById<View>(R.id.watch_on_tmdb_link).setOnClickListener { openWatchLink() }
    }


    private fun openWatchLink() {
        // Does nothing until a loaded country supplies a link, since watchLink starts as null.
        val url = viewModel.watchLink ?: return

        openUrl(url)
    }


    private fun observeStreamProviders() {
        viewModel.streamProviders.observe(viewLifecycleOwner) { updateStreamProviders(it) }
    }


    /**
     * A null list means nothing is loaded yet and hides the placeholder. Only an empty list shows
     * it, for example when the country has no entry in the provider map.
     */
    private fun updateStreamProviders(providers: List<WatchProvider>?) {
        streamAdapter.submitList(providers)
        noStreamProvidersView.visibility = if (providers != null && providers.isEmpty()) View.VISIBLE else View.GONE
    }


    private fun observeRentProviders() {
        viewModel.rentProviders.observe(viewLifecycleOwner) { updateRentProviders(it) }
    }


    /**
     * Same rule as the stream list: only a non-null empty list shows the placeholder.
     */
    private fun updateRentProviders(providers: List<WatchProvider>?) {
        rentAdapter.submitList(providers)
        noRentProvidersView.visibility =
            if (providers != null && providers.isEmpty()) View.VISIBLE else View.GONE
    }


    private fun observeBuyProviders() {
        viewModel.buyProviders.observe(viewLifecycleOwner) { updateBuyProviders(it) }
    }


    /**
     * Same rule again for the buy list.
     */
    private fun updateBuyProviders(providers: List<WatchProvider>?) {
        buyAdapter.submitList(providers)
        noBuyProvidersView.visibility =
            if (providers != null && providers.isEmpty()) View.VISIBLE else View.GONE
    }


    private fun observeErrors() {
        viewModel.errors.observe(viewLifecycleOwner) { showError(it) }
    }


    private fun showError(e: Exception?) {
        // Null values, including the initial state of errors, are ignored.
        e ?: return

        ErrorMessages.showErrorToast(requireContext(), e)
    }


    private fun onStreamProviderClicked(provider: WatchProvider) {
        openProvider(provider)
    }


    private fun onRentProviderClicked(provider: WatchProvider) {
        openProvider(provider)
    }


    private fun onBuyProviderClicked(provider: WatchProvider) {
        openProvider(provider)
    }


    private fun openProvider(provider: WatchProvider) {
        // The id is matched against the named constants. For example, providerId 8 with the title
        // Up gives the Netflix search URL ending in q=Up. Every other id falls back to the view
        // model's watch link.
        val url: String = when (provider.providerId) {
            PROVIDER_ID_NETFLIX -> {
                NETFLIX_SEARCH_URL + movie.title
            }
            PROVIDER_ID_YOUTUBE -> {
                // URLEncoder also encodes the added plus sign, so the title Up becomes Up%2Bmovie
                // in the query.
                val query = URLEncoder.encode(movie.title + "+movie", ENCODING)
                YOUTUBE_SEARCH_URL + query
            }
            PROVIDER_ID_AMAZON -> {
                AMAZON_SEARCH_URL + movie.title + AMAZON_SEARCH_SUFFIX
            }
            PROVIDER_ID_GOOGLE -> {
                GOOGLE_SEARCH_URL + movie.title + GOOGLE_SEARCH_SUFFIX
            }
            else -> {
                viewModel.watchLink!!
            }
        }

        openUrl(url)
        // Logged after openUrl returns, with no parameters, including when no app could open the
        // link.
        logEvent()
    }


    private fun logEvent() {
        val analytics = FirebaseAnalytics.getInstance(requireContext())

        analytics.logEvent(EVENT_NAME, null)
    }


    private fun openUrl(url: String) {
        val intent = Intent(Intent.ACTION_VIEW)
        intent.data = Uri.parse(url)

        try {
            // ActivityNotFoundException means no installed app handles ACTION_VIEW for this URL,
            // and a short toast is shown instead.
            startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(requireContext(), R.string.browser_not_found, Toast.LENGTH_SHORT).show()
        }
    }


    /**
     * Only the collapsed label expands the section, not the whole collapsed heading. Tapping the
     * expanded heading collapses it again.
     */
    private fun setupSectionToggles(view: View) {
        val collapsedHeading: View = view.findViewById(R.id.movie_watch_collapsed_heading)
        val collapsedHeadingLabel: View = view.findViewById(R.id.movie_watch_collapsed_heading_label)
        val expandedHeading: View = view.findViewById(R.id.movie_watch_expanded_heading)

        collapsedHeadingLabel.setOnClickListener { showSection(expandedHeading, collapsedHeading) }
        expandedHeading.setOnClickListener { hideSection(expandedHeading, collapsedHeading) }
    }


    /**
     * Shows provider logos in a list. Clicks pass through the view holder to the callback given to
     * the constructor.
     */
    private class ProviderAdapter(private val onWatchProviderClicked: (WatchProvider) -> Unit) :
        ListAdapter<WatchProvider, ProviderAdapter.ProviderViewHolder>(DIFF_CALLBACK) {


        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ProviderViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.watch_provider_item, parent, false)

            return ProviderViewHolder(view)
        }


        override fun onBindViewHolder(holder: ProviderViewHolder, position: Int) {
            bindProvider(holder, position)
        }


        private fun bindProvider(holder: ProviderViewHolder, position: Int) {
            val provider =
                getItem(position)

            // Glide binds the load to the item view, so a recycled holder shows the logo of its
            // new provider.
            Glide.with(holder.itemView)
                .load(provider.logoUrl)
                .into(holder.logoView)
        }


        private fun getProviderAt(position: Int): WatchProvider {
            return getItem(position)
        }


        inner class ProviderViewHolder(itemView: View) :
            RecyclerView.ViewHolder(itemView) {
            val logoView = itemView.findViewById<ImageView>(R.id.watch_provider_logo)

            /**
             * The listener is set once per holder rather than on every bind, so it looks up the
             * position at the moment of the click.
             */
            init {
                itemView.setOnClickListener { handleItemClick(this) }
            }
        }


        private fun handleItemClick(holder: ProviderViewHolder) {
            val position = holder.adapterPosition
            // NO_POSITION occurs while the item is being removed or the list is updating, and the
            // click is then dropped.
            if (position == RecyclerView.NO_POSITION) return

            val provider = getProviderAt(position)

            onWatchProviderClicked(provider)
        }
    }


    /**
     * showSection and hideSection both make one view visible and hide the other; only the argument
     * names differ.
     */
    private fun showSection(sectionToShow: View, sectionToHide: View) {
        sectionToShow.visibility = View.VISIBLE
        sectionToHide.visibility = View.GONE
    }


    private fun hideSection(sectionToHide: View, sectionToShow: View) {
        sectionToHide.visibility = View.GONE
        sectionToShow.visibility = View.VISIBLE
    }


    companion object {
        private const val KEY_MOVIE = "movie"
        private const val NETFLIX_SEARCH_URL =
            "https://www.netflix.com/search?q="
        private const val YOUTUBE_SEARCH_URL =
            "https://www.youtube.com/results?search_query="
        private const val AMAZON_SEARCH_URL =
            "https://www.amazon.com/s?k="
        private const val AMAZON_SEARCH_SUFFIX = "&i=instant-video"
        private const val GOOGLE_SEARCH_URL =
            "https://play.google.com/store/search?q="
        private const val GOOGLE_SEARCH_SUFFIX = "&c=movies"
        private const val PROVIDER_ID_NETFLIX = 8
        private const val PROVIDER_ID_YOUTUBE = 192
        private const val PROVIDER_ID_AMAZON = 10
        private const val PROVIDER_ID_GOOGLE = 3
        private const val ENCODING = "UTF-8"
        private const val EVENT_NAME = "movie_watch_provider_opened"

        /**
         * Rows match by providerId, and their contents are compared with ==, so any change that
         * WatchProvider.equals sees causes a rebind.
         */
        private val DIFF_CALLBACK: DiffUtil.ItemCallback<WatchProvider> =
            object : DiffUtil.ItemCallback<WatchProvider>() {
                override fun areItemsTheSame(
                    oldItem: WatchProvider,
                    newItem: WatchProvider
                ): Boolean {
                    return oldItem.providerId == newItem.providerId
                }

                override fun areContentsTheSame(
                    oldItem: WatchProvider,
                    newItem: WatchProvider
                ): Boolean {
                    return oldItem == newItem
                }
            }

        /**
         * The Movie travels as a Serializable argument, so a fragment recreated by the system
         * still finds it in onCreate.
         */
        fun newInstance(movie: Movie): MovieWatchSheet {
            val bottomSheet: MovieWatchSheet = MovieWatchSheet()
            val arguments: Bundle = Bundle()
            arguments.putSerializable(KEY_MOVIE, movie)
            bottomSheet.arguments = arguments

            return bottomSheet
        }
    }
}
