/*
 * Builds the discover screen: three views launch simple search and the movie and show discovery
 * forms, two posters load from image providers published by the view model, and a chip group lists
 * curated lists from the view model's trending data. Tapping a chip logs two analytics events,
 * then opens the list directly or through a premium dialog. Premium status is cached from
 * application callbacks, registered in onResume and removed in onPause, so it only updates while
 * the fragment is resumed.
 */
package app.mitavel

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.bumptech.glide.Glide
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import com.google.firebase.analytics.FirebaseAnalytics
import app.ads.PremiumDialog
import app.auth.TraktClientHolder
import app.di.PremiumStatusListener
import app.di.ServiceLocator
import app.image.ImageResolution
import app.image.ImageUrlProvider
import app.layout.nearestResolutionByView
import app.model.CustomList
import premium.PremiumStatus
import greenbits.moviepal.R
import greenbits.moviepal.conf.Application
import greenbits.moviepal.feature.customlist.customlist.view.CustomListActivity
import greenbits.moviepal.feature.search.discover.movies.form.view.DiscoverMoviesFormActivity
import greenbits.moviepal.feature.search.discover.shows.form.DiscoverShowsFormActivity
import greenbits.moviepal.feature.search.simple.view.SimpleSearchActivity

class DiscoverFragment : Fragment(), PremiumStatusListener {
    /**
     * Stays null until the application first reports a status; null counts as not premium in
     * openCustomList, so access then depends only on the repository check.
     */
    private var premiumStatus: PremiumStatus? = null
    private lateinit var viewModel: MitaVelViewModel
    private fun observeViewModel(view: View) {
        val factory = MitaVelViewModel.Factory(
            ServiceLocator.instance.configStore,
            TraktClientHolder.instance.service,
            ServiceLocator.instance.postRepository
        )
        // The provider is scoped to this fragment, so the same view model instance is returned
        // when the view is recreated, and the factory is only used to create it the first time.
        viewModel = ViewModelProvider(this, factory).get(MitaVelViewModel::class.java)
        // Observers are bound to the view lifecycle, so they stop when this view is destroyed and
        // never write into a stale ImageView.
        viewModel.listsLiveData.observe(
            viewLifecycleOwner, Observer { provider: ImageUrlProvider? ->
                val imageView = view.findViewById<ImageView>(R.id.discoverPoster1)
                loadImage(imageView, provider)
            }
        )
        viewModel.mediaLiveData.observe(
            viewLifecycleOwner, Observer { provider: ImageUrlProvider? ->
                val imageView = view.findViewById<ImageView>(R.id.discoverPoster2)
                loadImage(imageView, provider)
            }
        )

        val chipGroup = view.findViewById<ChipGroup>(R.id.mitaVelContainer)

        // Placeholder chip, replaced once the curated lists arrive
        val myListsChip = layoutInflater.inflate(R.layout.item_chip_filter, null) as Chip
        myListsChip.text = getString(R.string.discover_tab_my_lists)
        chipGroup.addView(myListsChip)

        // Add chips for curated lists
        viewModel.trending.observe(viewLifecycleOwner, Observer { result ->
            renderMitaVel(chipGroup, result)
        })
    }

    private fun renderMitaVel(chipGroup: ChipGroup, result: Result<List<CustomList>>) {
        // Every emission rebuilds the group from scratch, which also removes the "my lists" chip
        // added during setup.
        chipGroup.removeAllViews()
        // A failed result is treated like an empty one: getOrNull gives null, which becomes an
        // empty list, so the group is left with no chips.
        val lists = result.getOrNull() ?: emptyList()

        lists.forEach { customList ->
            val chip = layoutInflater.inflate(R.layout.item_chip_filter, null) as Chip
            chip.text = customList.name
            chip.setOnClickListener { openCustomList(customList, it) }
            chipGroup.addView(chip)
        }
    }

    private fun openCustomList(customList: CustomList?, view: View) {
        val analytics = FirebaseAnalytics.getInstance(requireContext())
        analytics.logEvent("curated_list_in_discover_screen", null)
        analytics.logEvent("curated_list_opened", null)
        val intent = Intent(requireContext(), CustomListActivity::class.java)
            .putExtra("custom_list", customList)
        // Premium is checked first, so isAccessAllowed is only consulted for users who are not
        // premium or whose status has not arrived yet.
        if (premiumStatus == PremiumStatus.PREMIUM || ServiceLocator.instance.postRepository.isAccessAllowed(requireContext())) {
            startActivity(intent)
            return
        }
        // Non-premium users without access get the dialog, which is handed the same intent instead
        // of the activity being started here.
        PremiumDialog(requireActivity(), childFragmentManager).show(intent)
    }

    private fun loadImage(view: ImageView, provider: ImageUrlProvider?) {
        // The main request uses the URL for the resolution nearestResolutionByView picks for this
        // view, given W780. The thumbnail request at MINIMUM is shown until the main image
        // arrives. A null provider passes null to both loads.
        Glide.with(this)
            .load(provider?.let {
                it.resolveUrl(nearestResolutionByView(view, ImageResolution.W780))
            })
            .thumbnail(Glide.with(this)
                           .load(provider?.resolveUrl(ImageResolution.MINIMUM)))
            .into(view)
    }

    /**
     * Called by the application only between addPremiumListener in onResume and
     * removePremiumListener in onPause.
     */
    override fun onPremiumStatusChanged(premiumStatus: PremiumStatus) {
        this.premiumStatus = premiumStatus
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_discover, container, false)
        view.findViewById<View>(R.id.discoverSimpleSearch)
            .setOnClickListener { openSimpleSearch(it) }
        view.findViewById<View>(R.id.discoverMoviesDiscover)
            .setOnClickListener { openMoviesDiscover(it) }
        view.findViewById<View>(R.id.discoverShowsDiscover)
            .setOnClickListener { openShowsDiscover(it) }
        observeViewModel(view)
        return view
    }

    private fun openSimpleSearch(view: View) {
        val intent = Intent(requireContext(), SimpleSearchActivity::class.java)
        startActivity(intent)
    }

    private fun openMoviesDiscover(view: View) {
        val intent = Intent(requireContext(), DiscoverMoviesFormActivity::class.java)
        startActivity(intent)
    }

    private fun openShowsDiscover(view: View) {
        val intent = Intent(requireContext(), DiscoverShowsFormActivity::class.java)
        startActivity(intent)
    }

    override fun onPause() {
        (requireActivity().application as Application).removePremiumListener(this)
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        (requireActivity().application as Application).addPremiumListener(this)
    }
}
