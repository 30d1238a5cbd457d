/*
 * Shows one TV show: its title, genres, season count, year and network, plus three episode blocks
 * (my next episode, last episode and next episode), each with a number, first-aired text, title
 * and still image. onCreate restores the Show from saved state or the fragment arguments and
 * builds a ShowDetailViewModel through its factory. onCreateView binds the views, passes the
 * language code to the view model, then registers one LiveData observer per block element and
 * click listeners that open EpisodeActivity. Each image starts as a tinted progress spinner and is
 * replaced by a still or a default icon when its LiveData emits.
 */
package app.showdetails

import app.di.ServiceLocator
import app.layout.nearestTileSizeByView
import app.model.Episode
import app.model.Show
import app.lorlavo.support.logScreenView
import app.lorlavo.support.LanguageProvider
import app.lorlavo.support.Result
import app.showdetail.ShowDetailViewModel
import app.ui.ErrorMessages
import app.url.StillUrlBuilder
import app.url.TileSize
import android.content.Intent
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.os.Bundle
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.swiperefreshlayout.widget.CircularProgressDrawable
import com.bumptech.glide.Glide
import com.google.firebase.analytics.FirebaseAnalytics
import greenbits.moviepal.R
import greenbits.moviepal.feature.integration.trakt.oauth.view.IntegrateTraktOAuthActivity
import greenbits.moviepal.feature.tvshowdetails.episode.episode.view.EpisodeActivity
import java.text.DecimalFormat
import java.time.Instant
import java.util.Locale

class ShowDetailFragment : Fragment() {

    /**
     * One spinner per episode image, created in onCreate and loaded by the matching observe*Image
     * method as a placeholder until the view model emits an image source.
     */
    private lateinit var myNextEpisodeProgressDrawable: CircularProgressDrawable
    private lateinit var lastEpisodeProgressDrawable: CircularProgressDrawable
    private lateinit var nextEpisodeProgressDrawable: CircularProgressDrawable
    private lateinit var viewModel: ShowDetailViewModel
    /**
     * Set in onCreate and written back in onSaveInstanceState under the key "show"; read by
     * bindViews, the click handlers and the analytics call in onResume.
     */
    private lateinit var show: Show
    /**
     * Assigned in bindViews; written both there from the Show and later by observeSeasonCount.
     */
    private lateinit var numSeasonsView: TextView

    /**
     * Every view field from here down is assigned only in bindViews, so all observe and bind
     * methods must run after it, as onCreateView does; reading one earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var myNextEpisodeIntegrateWithTraktPromptView: TextView
    private lateinit var myNextEpisodeIntegrateWithTraktButton: TextView
    private lateinit var myNextEpisodeNumberView: TextView
    private lateinit var myNextEpisodeTitleView: TextView
    private lateinit var myNextEpisodeImageView: ImageView
    private lateinit var myNextEpisodeFirstAiredView: TextView
    private lateinit var myNoNextEpisodeView: TextView

    private lateinit var lastEpisodeNumberView: TextView
    private lateinit var lastEpisodeTitleView: TextView
    private lateinit var lastEpisodeImageView: ImageView
    private lateinit var lastEpisodeFirstAiredView: TextView
    private lateinit var noLastEpisodeView: TextView

    private lateinit var nextEpisodeNumberView: TextView
    private lateinit var nextEpisodeTitleView: TextView
    private lateinit var nextEpisodeImageView: ImageView
    private lateinit var nextEpisodeFirstAiredView: TextView
    private lateinit var noNextEpisodeView: TextView

    /**
     * Converts the view model's own Result type into kotlin.Result so one routine,
     * showEpisodeInfo, can fill this block as well as the other two; a Success payload is cast to
     * Episode?, and a null episode means "no next episode".
     */
    private fun observeMyNextEpisode() {
        viewModel.getNextEpisodeResult().observe(viewLifecycleOwner) { result ->
            when (result) {
                is Result.Success -> {
                    // Must come before showEpisodeInfo: it hides the no-episode view, and
                    // showEpisodeInfo then shows it again only when the episode is null.
                    showMyEpisodeDetails()
                    showEpisodeInfo(
                        kotlin.Result.success(result.result as Episode?),
                        myNextEpisodeNumberView,
                        myNextEpisodeFirstAiredView,
                        myNoNextEpisodeView,
                        R.string.error_retrieving_next_episode
                    )
                }
                is Result.Loading -> {
                    // While loading, the block shows only the Trakt prompt and button; the number,
                    // title, image, date and no-episode views are all hidden.
                    showTraktIntegrationPrompt()
                }
                is Result.Error -> {
                    showMyEpisodeDetails()
                    showEpisodeInfo(
                        kotlin.Result.failure(result.error),
                        myNextEpisodeNumberView,
                        myNextEpisodeFirstAiredView,
                        myNoNextEpisodeView,
                        R.string.error_retrieving_next_episode
                    )
                }
            }
        }
    }

    /**
     * The inverse of showTraktIntegrationPrompt, toggling the same seven views.
     */
    private fun showMyEpisodeDetails() {
        myNextEpisodeIntegrateWithTraktPromptView.visibility = View.GONE
        myNextEpisodeIntegrateWithTraktButton.visibility = View.GONE
        myNextEpisodeNumberView.visibility = View.VISIBLE
        myNextEpisodeTitleView.visibility = View.VISIBLE
        myNextEpisodeImageView.visibility = View.VISIBLE
        myNextEpisodeFirstAiredView.visibility = View.VISIBLE
        myNoNextEpisodeView.visibility = View.GONE
    }

    private fun showTraktIntegrationPrompt() {
        myNextEpisodeIntegrateWithTraktPromptView.visibility = View.VISIBLE
        myNextEpisodeIntegrateWithTraktButton.visibility = View.VISIBLE
        myNextEpisodeNumberView.visibility = View.GONE
        myNextEpisodeTitleView.visibility = View.GONE
        myNextEpisodeImageView.visibility = View.GONE
        myNextEpisodeFirstAiredView.visibility = View.GONE
        myNoNextEpisodeView.visibility = View.GONE
    }

    /**
     * Title text for the my-next block comes from getEpisodeDetails, separate from the number and
     * date observer.
     */
    private fun observeMyNextEpisodeTitle() {
        viewModel.getEpisodeDetails().observe(viewLifecycleOwner) { title ->
            myNextEpisodeTitleView.text = title
        }
    }

    /**
     * The spinner is shown first; the observer below replaces it with a still or the default icon.
     */
    private fun observeMyNextEpisodeImage() {
        myNextEpisodeImageView.clearColorFilter()
        Glide.with(this)
            .load(myNextEpisodeProgressDrawable)
            .into(myNextEpisodeImageView)
        viewModel.getNextEpisodeResultTransformed().observe(viewLifecycleOwner) { stillUrlBuilder: StillUrlBuilder? ->
            loadEpisodeImage(stillUrlBuilder, myNextEpisodeImageView)
        }
    }

    private fun observeNextEpisode() {
        // getSeasonResult already emits kotlin.Result<Episode?>, so it goes straight into
        // showEpisodeInfo with no conversion.
        viewModel.getSeasonResult().observe(viewLifecycleOwner) { episode ->
            showEpisodeInfo(
                episode,
                nextEpisodeNumberView,
                nextEpisodeFirstAiredView,
                noNextEpisodeView,
                R.string.error_retrieving_next_episode
            )
        }
    }

    private fun observeNextEpisodeTitle() {
        viewModel.getShowProgress().observe(viewLifecycleOwner) { title -> nextEpisodeTitleView.text = title }
    }

    private fun observeNextEpisodeImage() {
        nextEpisodeImageView.clearColorFilter() // remove potential tint from not found image
        Glide.with(this)
            .load(nextEpisodeProgressDrawable)
            .into(nextEpisodeImageView)
        viewModel.getSeasonResultTransformed().observe(viewLifecycleOwner) { stillUrlBuilder: StillUrlBuilder? ->
            loadEpisodeImage(stillUrlBuilder, nextEpisodeImageView)
        }
    }

    private fun observeSeasonCount() {
        viewModel.getShowInfo().observe(viewLifecycleOwner) { seasonCount: Int? ->
            if (seasonCount == null) return@observe
            val numSeasonsStr = String.format(Locale.getDefault(), "%d", seasonCount)
            numSeasonsView.text = numSeasonsStr
        }
    }

    private fun bindMyNextEpisodeClick() {
        // The result is read at click time, not captured when the observer ran, so a tap while
        // loading or after an error does nothing.
        myNextEpisodeImageView.setOnClickListener { _ ->
            val result = viewModel.getNextEpisodeResult().value
            if (result is Result.Success) {
                // A Success carrying null also does nothing, matching the no-episode state.
                val episode = result.result as Episode?
                if (episode != null) {
                    val intent = Intent(requireContext(), EpisodeActivity::class.java)
                    intent.putExtra("show", show)
                    intent.putExtra("episode", episode)
                    startActivity(intent)
                }
            }
        }
    }

    private fun bindLastEpisodeClick() {
        lastEpisodeImageView.setOnClickListener { _ ->
            viewModel.getEpisodeResult().value?.getOrNull()?.let {
                val intent = Intent(requireContext(), EpisodeActivity::class.java).apply {
                    putExtra("show", show)
                    putExtra("episode", it)
                }
                startActivity(intent)
            }
        }
    }

    private fun bindNextEpisodeClick() {
        nextEpisodeImageView.setOnClickListener { _ ->
            viewModel.getSeasonResult().value?.getOrNull()?.let {
                val intent = Intent(requireContext(), EpisodeActivity::class.java).apply {
                    putExtra("show", show)
                    putExtra("episode", it)
                }
                startActivity(intent)
            }
        }
    }

    /**
     * Spinner tinted with the primary color using SRC_ATOP, so the color applies only where the
     * spinner draws.
     */
    private fun createProgressDrawable(): CircularProgressDrawable {
        val drawable = CircularProgressDrawable(requireContext())
        drawable.setStyle(CircularProgressDrawable.DEFAULT)
        drawable.setColorFilter(
            PorterDuffColorFilter(
                ResourcesCompat.getColor(resources, R.color.primary, requireContext().theme),
                PorterDuff.Mode.SRC_ATOP
            )
        )
        return drawable
    }

    private fun loadEpisodeImage(
        urlBuilder: StillUrlBuilder?,
        imageView: ImageView
    ) {
        // The fallback icon is resolved on every call; the !! fails fast if the resource cannot be
        // loaded.
        val errorDrawable = ResourcesCompat.getDrawable(resources, R.drawable.ic_show_default, requireContext().theme)!!
        // The else branch tints the view, so the tint is cleared first or a real still loaded
        // after a missing one would stay tinted.
        imageView.clearColorFilter()
        if (urlBuilder != null) {
            imageView.scaleType = ImageView.ScaleType.FIT_CENTER
            Glide.with(this)
                .load(urlBuilder.build(nearestTileSizeByView(imageView, TileSize.ORIGINAL)))
                .thumbnail(Glide.with(this).load(urlBuilder.build(TileSize.W92)))
                .into(imageView)
        } else {
            // No still available: the icon is centered unscaled and tinted primary_light.
            imageView.scaleType = ImageView.ScaleType.CENTER
            imageView.setColorFilter(
                ResourcesCompat.getColor(resources, R.color.primary_light, requireContext().theme),
                PorterDuff.Mode.SRC_ATOP
            )
            Glide.with(this)
                .load(errorDrawable)
                .into(imageView)
        }
    }

    /**
     * Shared by all three blocks: a failure shows a toast with errorMessage_, a null episode
     * reveals noEpisodeView_, and otherwise the number and first-aired text are filled in.
     */
    private fun showEpisodeInfo(episodeResult: kotlin.Result<Episode?>,
                                numberView_: TextView,
                                firstAiredView_: TextView,
                                noEpisodeView_: TextView,
                                errorMessage_: Int) {
        try {
            // Rethrows the failure's exception so the catch below handles it.
            val episode = episodeResult.getOrThrow()
            if (episode == null) {
                // This only ever makes the view visible, and the early return leaves the number
                // and date views with whatever text they already had.
                noEpisodeView_.visibility = View.VISIBLE
                return
            }
            // The episode number is zero-padded to at least two digits: season 3, episode 7 gives
            // "3x07"; episode 12 gives "3x12"; episode 123 gives "3x123".
            val number = "${episode.season}x${EPISODE_NUMBER_FORMAT.format(episode.number)}"
            numberView_.text = number
            // No first-aired value leaves the date view unchanged; otherwise it shows
            // day-resolution relative text against the current time, such as "Tomorrow" or "In 3
            // days".
            episode.firstAired?.let { firstAired ->
                val firstAiredToday = DateUtils.getRelativeTimeSpanString(
                    firstAired.toInstant().toEpochMilli(),
                    Instant.now().toEpochMilli(),
                    DateUtils.DAY_IN_MILLIS
                )
                firstAiredView_.text = firstAiredToday
            }
        } catch (e: Exception) {
            // Any exception in the block, including one from formatting, ends in a toast rather
            // than a crash.
            ErrorMessages.createErrorToast(requireContext(), errorMessage_, e)
        }
    }

    private fun bindViews(root: View) {
        val toolbarTitle = root.findViewById<TextView>(R.id.toolbar_title)
        toolbarTitle.text = show.title

        val genresView = root.findViewById<TextView>(R.id.genres)
        // Genre labels are resolved from their string resources and joined as "A, B, C"; no genres
        // gives an empty string.
        genresView.text = show.genres.joinToString(", ") { getString(it.labelRes) }

        this.numSeasonsView = root.findViewById(R.id.num_seasons)
        // A missing season count shows empty text; observeSeasonCount may fill it in later.
        if (show.seasonCount != null) {
            val numSeasonsStr = String.format(Locale.getDefault(), "%d", show.seasonCount)
            numSeasonsView.text = numSeasonsStr
        } else {
            numSeasonsView.text = ""
        }
        val yearView = root.findViewById<TextView>(R.id.year)
        val yearStr = String.format(Locale.getDefault(), "%d", show.year)
        yearView.text = yearStr

        val networkView = root.findViewById<TextView>(R.id.network)
        val network = show.network
        if (network != null) {
            networkView.text = network
        } else {
            // A null network shows an em dash.
            networkView.text = "\u2014"
        }

        // All three blocks reuse the same child ids (episode_number, episode_image and so on), so
        // each lookup is scoped to its block's ViewGroup; a lookup from root would return the
        // first match only.
        val myNextEpisodeBlock: ViewGroup = root.findViewById(R.id.my_next_episode_block)
        this.myNextEpisodeIntegrateWithTraktPromptView =
            myNextEpisodeBlock.findViewById(R.id.integrate_with_trakt_prompt)
        this.myNextEpisodeIntegrateWithTraktButton =
            myNextEpisodeBlock.findViewById(R.id.integrate_with_trakt_button)
        this.myNextEpisodeNumberView = myNextEpisodeBlock.findViewById(R.id.episode_number)
        this.myNextEpisodeTitleView = myNextEpisodeBlock.findViewById(R.id.episode_title)
        this.myNextEpisodeImageView = myNextEpisodeBlock.findViewById(R.id.episode_image)
        this.myNextEpisodeFirstAiredView = myNextEpisodeBlock.findViewById(R.id.first_aired)
        this.myNoNextEpisodeView = myNextEpisodeBlock.findViewById(R.id.no_episode)
        // The no-episode text is set per block, because the shared layout cannot tell the blocks
        // apart.
        this.myNoNextEpisodeView.setText(R.string.no_next_episode_available)
        myNextEpisodeIntegrateWithTraktButton.setOnClickListener {
            openTraktIntegration(it)
        }

        val lastEpisodeBlock: ViewGroup = root.findViewById(R.id.last_episode_block)
        this.lastEpisodeNumberView = lastEpisodeBlock.findViewById(R.id.episode_number)
        this.lastEpisodeTitleView = lastEpisodeBlock.findViewById(R.id.episode_title)
        this.lastEpisodeImageView = lastEpisodeBlock.findViewById(R.id.episode_image)
        this.lastEpisodeFirstAiredView = lastEpisodeBlock.findViewById(R.id.first_aired)
        this.noLastEpisodeView = lastEpisodeBlock.findViewById(R.id.no_episode)
        this.noLastEpisodeView.setText(R.string.no_last_episode_available)

        val nextEpisodeBlock: ViewGroup = root.findViewById(R.id.next_episode_block)
        this.nextEpisodeNumberView = nextEpisodeBlock.findViewById(R.id.episode_number)
        this.nextEpisodeTitleView = nextEpisodeBlock.findViewById(R.id.episode_title)
        this.nextEpisodeImageView = nextEpisodeBlock.findViewById(R.id.episode_image)
        this.nextEpisodeFirstAiredView = nextEpisodeBlock.findViewById(R.id.first_aired)
        this.noNextEpisodeView = nextEpisodeBlock.findViewById(R.id.no_episode)
        this.noNextEpisodeView.setText(R.string.no_next_episode_available)
    }

    /**
     * Starts the Trakt OAuth screen with no extras; the view argument is not read.
     */
    private fun openTraktIntegration(view: View) {
        val intent = Intent(requireContext(), IntegrateTraktOAuthActivity::class.java)
        startActivity(intent)
    }

    private fun observeLastEpisode() {
        // Fills the last-episode block, using the last-episode error message on failure.
        viewModel.getEpisodeResult().observe(viewLifecycleOwner) { episode ->
            showEpisodeInfo(
                episode,
                lastEpisodeNumberView,
                lastEpisodeFirstAiredView,
                noLastEpisodeView,
                R.string.error_retrieving_last_episode
            )
        }
    }

    private fun observeLastEpisodeTitle() {
        // The last-episode title comes from getEpisodeProgress.
        viewModel.getEpisodeProgress().observe(viewLifecycleOwner) { title ->
            lastEpisodeTitleView.text = title
        }
    }

    private fun observeLastEpisodeImage() {
        lastEpisodeImageView.clearColorFilter()
        Glide.with(this)
            .load(lastEpisodeProgressDrawable)
            .into(lastEpisodeImageView)
        viewModel.getEpisodeResultTransformed().observe(viewLifecycleOwner) { stillUrlBuilder: StillUrlBuilder? ->
            loadEpisodeImage(stillUrlBuilder, lastEpisodeImageView)
        }
    }

    private fun setUpWindowInsets(root: View) {
        // The listener is attached to the next_episode_block view, whatever the local variable's
        // name suggests.
        val scrollView = root.findViewById<View>(R.id.next_episode_block)
        ViewCompat.setOnApplyWindowInsetsListener(scrollView) { v: View, windowInsets ->
            applyBottomInset(v, windowInsets)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Saved state wins over the arguments; if neither holds "show", the cast of null to Show
        // throws, so the fragment must be created through newInstance or restored from state.
        val show = (savedInstanceState?.getSerializable("show")
            ?: arguments?.getSerializable("show")) as Show
        this.show = show
        val viewModelFactory = ShowDetailViewModel.ShowDetailViewModelFactory(
            show,
            ServiceLocator.configStore,
            ServiceLocator.remoteRepository,
            ServiceLocator.syncManager
        )
        // Scoped to this fragment, so the same view model is returned across configuration changes
        // and the factory's Show is used only when it is first created.
        this.viewModel = ViewModelProvider(this, viewModelFactory)
            .get(ShowDetailViewModel::class.java)
        // Built here since they need a context and must exist before the observe*Image methods run
        // in onCreateView.
        this.myNextEpisodeProgressDrawable = createProgressDrawable()
        this.lastEpisodeProgressDrawable = createProgressDrawable()
        this.nextEpisodeProgressDrawable = createProgressDrawable()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The same key onCreate reads first, so a recreated fragment gets the show back even if
        // its arguments change.
        outState.putSerializable("show", show)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // attachToRoot is false; the fragment manager adds the returned view itself.
        val root = inflater.inflate(R.layout.fragment_show_detail, container, false)!!
        // Must run before every observe and bind call below, because they dereference the view
        // fields it assigns.
        bindViews(root)
        setUpWindowInsets(root)
        // Sets the language on the view model before the observers attach.
        this.viewModel.setQuery(LanguageProvider.getLanguageCode())
        observeSeasonCount()
        observeMyNextEpisode()
        observeMyNextEpisodeTitle()
        observeMyNextEpisodeImage()
        observeLastEpisode()
        observeLastEpisodeTitle()
        observeLastEpisodeImage()
        observeNextEpisode()
        observeNextEpisodeTitle()
        observeNextEpisodeImage()
        bindMyNextEpisodeClick()
        bindLastEpisodeClick()
        bindNextEpisodeClick()
        return root
    }

    override fun onResume() {
        super.onResume()
        // Logs a "Guide" screen view for this show on every resume, not only on first display.
        val analytics = FirebaseAnalytics.getInstance(requireContext())
        analytics.logScreenView("Guide", show)
    }

    companion object {
        /**
         * Stores the show under "show", the key onCreate falls back to.
         */
        fun newInstance(show: Show): ShowDetailFragment {
            val fragment = ShowDetailFragment()
            val args = Bundle()
            args.putSerializable("show", show)
            fragment.arguments = args
            return fragment
        }

        /**
         * Shared formatter that pads to at least two digits: 5 becomes "05".
         */
        private val EPISODE_NUMBER_FORMAT = DecimalFormat("00")

        // Keeps the view clear of the bottom window inset by using it as bottom margin
        private fun applyBottomInset(v: View, windowInsets: WindowInsetsCompat): WindowInsetsCompat {
            // Only system bar insets are counted, so the keyboard (IME) inset does not change the
            // margin.
            val inset = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars())
            val lp = v.layoutParams as ViewGroup.MarginLayoutParams
            lp.bottomMargin = inset.bottom
            // The insets are returned unconsumed.
            return windowInsets
        }
    }
}
