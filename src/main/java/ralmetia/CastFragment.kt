/*
 * Shows a grid of cast members for a Medium, where each item pairs an actor with an optional
 * profile image path. onCreate restores the medium and builds the view model from it. onCreateView
 * then builds the list and observes the view model's items, so setupViewModel has to run before
 * observeState. When a result arrives, the loading indicator is hidden and only a successful list
 * is passed to a ListAdapter, which diffs items by the person's trakt ID. Each row binds the name
 * and characters, loads a photo through Glide or shows a tinted placeholder, and opens person
 * details when tapped.
 */
package ralmetia

import android.content.Intent
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import app.di.ServiceLocator
import app.layout.nearestImageSizeByView
import app.lorlavo.support.logScreenView
import castviewmodel.CastViewModel
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target
import com.google.firebase.analytics.FirebaseAnalytics
import greenbits.moviepal.R
import greenbits.moviepal.feature.person_details.view.PersonDetailsActivity
import app.model.Actor
import app.model.Medium
import app.image.ImageSize
import app.image.profile.ImagePath
import java.util.Optional

class CastFragment : Fragment() {

    /**
     * Read in onCreate and written back in onSaveInstanceState under the "media" key, so it
     * survives the fragment being recreated.
     */
    private lateinit var medium: Medium
    private lateinit var viewModel: CastViewModel
    private lateinit var adapter: ActorAdapter
    private lateinit var layoutManager: GridLayoutManager
    /**
     * Set in onCreateView and reused by the adapter for every row that has no photo.
     */
    private lateinit var noPhotoPlaceholder: Drawable
    private lateinit var loadingIndicator: ProgressBar

    companion object {
        /**
         * Rows count as the same item when the person's trakt ID matches; their contents are
         * compared only by the image path.
         */
        private val diffCallback = object : DiffUtil.ItemCallback<Pair<Actor, Optional<ImagePath>>>() {
            override fun areItemsTheSame(oldItem: Pair<Actor, Optional<ImagePath>>, newItem: Pair<Actor, Optional<ImagePath>>) =
                    oldItem.first.person.traktId == newItem.first.person.traktId

            override fun areContentsTheSame(oldItem: Pair<Actor, Optional<ImagePath>>, newItem: Pair<Actor, Optional<ImagePath>>) =
                    oldItem.second == newItem.second
        }

        @JvmStatic
        fun newInstance(medium: Medium): CastFragment {
            val fragment = CastFragment()
            val arguments = Bundle()
            // The "media" key must match the key read in onCreate and written in
            // onSaveInstanceState.
            arguments.putSerializable("media", medium)
            fragment.arguments = arguments
            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Saved state takes precedence over the arguments, so a restored fragment uses the medium
        // it saved last.
        if (savedInstanceState != null) {
            // Fragment may have been restored
            medium = savedInstanceState.getSerializable("media") as Medium
        } else {
            // Fragment created
            medium = requireArguments().getSerializable("media") as Medium
        }

        // Runs after medium is assigned, because the factory reads it.
        setupViewModel()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_cast, container, false)

        val actorList = view.findViewById<RecyclerView>(R.id.actorsList)
        // The !! throws if the drawable resource cannot be loaded.
        noPhotoPlaceholder = ResourcesCompat.getDrawable(resources, R.drawable.no_photo_placeholder, requireContext().theme)!!
        loadingIndicator = view.findViewById(R.id.castFragmentLoadingIndicator)

        adapter = ActorAdapter()
        // The column count comes from an integer resource, so it can differ by configuration.
        layoutManager = GridLayoutManager(requireContext(), resources.getInteger(R.integer.media_grid_column_count))
        actorList.adapter = adapter
        actorList.layoutManager = layoutManager

        bindInsetListeners(view)
        // The view model already exists from onCreate, so observation can start as soon as the
        // view exists.
        observeState()

        return view
    }

    /**
     * Configures listeners for window inset changes on fragment views.
     */
    private fun bindInsetListeners(view: View) {
        // The list's bottom padding follows the system bar inset, and the loading indicator's
        // bottom margin does the same.
        ViewCompat.setOnApplyWindowInsetsListener(view.findViewById(R.id.actorsList)) { v, windowInsets ->
            v.applyBottomPadding(windowInsets)
        }

        ViewCompat.setOnApplyWindowInsetsListener(view.findViewById(R.id.castFragmentLoadingIndicator)) { v, windowInsets ->
            v.applyBottomMargin(windowInsets)
        }
    }

    /**
     * Keeps the left, top and right padding and replaces only the bottom. For example, a 48px
     * bottom system bar inset gives a paddingBottom of 48. The insets are returned unchanged, so
     * they are not consumed.
     */
    private fun View.applyBottomPadding(windowInsets: WindowInsetsCompat): WindowInsetsCompat {
        val insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars())
        setPadding(paddingLeft, paddingTop, paddingRight, insets.bottom)

        return windowInsets
    }

    private fun View.applyBottomMargin(windowInsets: WindowInsetsCompat): WindowInsetsCompat {
        val insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars())
        // Assumes the parent's layout params support margins; otherwise the cast throws
        // ClassCastException.
        val params = layoutParams as ViewGroup.MarginLayoutParams
        params.bottomMargin = insets.bottom

        return windowInsets
    }

    private fun setupViewModel() {
        val viewModelFactory = CastViewModel.Factory(
                medium = medium,
                configStore = ServiceLocator.instance.configStore
        )
        viewModel = ViewModelProvider(this, viewModelFactory).get(CastViewModel::class.java)
    }

    private fun observeState() {
        // Bound to viewLifecycleOwner, so updates stop when the view is destroyed and resume for a
        // new view.
        viewModel.items.observe(viewLifecycleOwner, Observer(::handleItems))
    }

    private fun handleItems(result: Result<List<Pair<Actor, Optional<ImagePath>>>>) {
        // The indicator is hidden on failure as well, and a failure leaves the list as it was.
        loadingIndicator.visibility = View.GONE

        result.onSuccess { items ->
            adapter.submitList(items)
        }
    }

    override fun onResume() {
        super.onResume()

        // Logged on every resume, not only on the first display.
        FirebaseAnalytics.getInstance(requireContext()).logScreenView("People", medium)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        outState.putSerializable("media", medium)
    }

    /**
     * An inner class, so it can use the fragment's resources, context, placeholder drawable and
     * startActivity.
     */
    private inner class ActorAdapter : ListAdapter<Pair<Actor, Optional<ImagePath>>, ActorAdapter.ActorViewHolder>(diffCallback) {

        /**
         * Loads the actor's profile photo into [holder]'s image view.
         *
         * If [imagePathOptional] is not present, indicating that the actor does not have a profile
         * photo associated with them, a no-photo placeholder is shown with a colour filter applied.
         * If it is null, only the loading indicator is shown.
         */
        private fun loadPhoto(holder: ActorViewHolder, imagePathOptional: Optional<ImagePath>?) {
            val photoView = holder.photoView

            // clear the previous photo
            photoView.setImageDrawable(null)
            holder.photoProgress.visibility = View.VISIBLE

            if (imagePathOptional == null) {
                return
            }

            if (imagePathOptional.isPresent) {
                // there is a photo associated with this actor
                photoView.scaleType = ImageView.ScaleType.FIT_CENTER
                // Removes any tint left from a recycled row that showed the placeholder.
                photoView.clearColorFilter()


                val optimalSize = nearestImageSizeByView(photoView, ImageSize.W300)
                val photoUrl = imagePathOptional.get().buildUrl(optimalSize)

                val options = RequestOptions()
                        .placeholder(null)
                // PhotoLoadListener hides the progress bar only on success; if the load fails, the
                // bar stays visible.
                Glide.with(requireContext())
                        .load(photoUrl)
                        .addListener(PhotoLoadListener(this@CastFragment, holder))
                        .apply(options)
                        .into(photoView)
            } else {
                // there is no photo for this actor, so show the no-photo placeholder image with
                // a colour filter
                Glide.with(requireContext()).clear(photoView)
                holder.photoProgress.visibility = View.GONE

                // CENTER keeps the placeholder at its own size instead of scaling it to the view.
                photoView.scaleType = ImageView.ScaleType.CENTER
                photoView.setColorFilter(ResourcesCompat.getColor(resources,
                        R.color.colorNoPhotoCastOverlay, requireContext().theme),
                        PorterDuff.Mode.SRC_ATOP)
                photoView.setImageDrawable(noPhotoPlaceholder)
            }
        }

        /**
         * Sets the actor name and character in the item view.
         */
        fun bindActor(holder: ActorViewHolder, actor: Actor) {
            holder.nameView.text = actor.person.name
            // joinToString uses ", " as its default separator, so characters A and B show as "A,
            // B".
            holder.characterView.text = actor.characters.joinToString()
        }

        override fun onBindViewHolder(holder: ActorViewHolder, position: Int) {
            val (actor, imagePathOptional) = getItem(position)

            bindActor(holder, actor)
            loadPhoto(holder, imagePathOptional)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ActorViewHolder {
            val view = LayoutInflater.from(requireContext()).inflate(R.layout.list_cast_item, parent, false)
            return ActorViewHolder(view)
        }

        inner class ActorViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

            val nameView: TextView = itemView.findViewById(R.id.actorName)
            val characterView: TextView = itemView.findViewById(R.id.actorCharacter)
            private val container: View = itemView.findViewById(R.id.actorCard)
            val photoView: ImageView = itemView.findViewById(R.id.actorProfilePhoto)
            val photoProgress: ProgressBar = itemView.findViewById(R.id.actorProfilePhotoLoadingProgress)

            init {
                // Set once per holder, so the clicked item is looked up from the holder's position
                // at click time.
                container.setOnClickListener(::onItemClick)
            }

            private fun onItemClick(view: View) {
                val position = bindingAdapterPosition
                // NO_POSITION occurs when the item has been removed or the adapter has not yet
                // laid it out; the click is then ignored.
                if (position == RecyclerView.NO_POSITION) {
                    return
                }

                val actor = getItem(position).first
                val intent = Intent(context, PersonDetailsActivity::class.java)
                // The Person is passed under the "person" extra for the details screen.
                intent.putExtra("person", actor.person)
                startActivity(intent)
            }

        }

        inner class PhotoLoadListener(
                private val fragment: CastFragment,
                private val holder: ActorViewHolder
        ) : RequestListener<Drawable> {

            /**
             * Returning false lets Glide carry on with its own failure handling.
             */
            override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable>,
                                      isFirstResource: Boolean): Boolean {
                // event not consumed, request should continue
                return false
            }

            override fun onResourceReady(resource: Drawable, model: Any, target: Target<Drawable>?,
                                         dataSource: DataSource, isFirstResource: Boolean): Boolean {
                // Checks that the fragment still has a context before changing the holder's views.
                if (fragment.context != null) {
                    holder.photoProgress.visibility = View.GONE
                }

                // Event not consumed, holder should continue to update.
                return false
            }
        }

    }

}
