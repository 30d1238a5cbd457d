/*
 * Shows the user's custom lists in a vertical RecyclerView, each row with name, description, item
 * count, last-update time and up to four posters. The data comes from a CustomListPostersViewModel
 * held at activity scope. Its results LiveData feeds onListLoaded, which hands the list to a
 * ListAdapter. The adapter's DiffUtil callback builds payloads, so a changed row rebinds only the
 * posters that differ plus its text. Swipe-to-refresh asks the view model to reload, and any
 * arriving result stops the spinner. The view must exist before onActivityCreated, because
 * observing uses viewLifecycleOwner and onListLoaded touches refreshLayout.
 */
package app.customlist4

import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import app.image.AltUrlBuilder
import app.image.ImageSize
import com.bumptech.glide.request.RequestOptions
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.customlists2.CustomListPostersViewModel
import app.customlists2.CustomListPostersViewModel.CustomListItem
import app.di.ServiceLocator
import app.model.CustomList
import app.lorlavo.support.Result
import com.bumptech.glide.Glide
import com.google.android.material.floatingactionbutton.FloatingActionButton
import greenbits.moviepal.R
import greenbits.moviepal.feature.custom_list.create.view.CreateCustomListActivity
import greenbits.moviepal.feature.customlist.customlist.view.CustomListActivity
import java.time.Instant

class CustomListFragment : Fragment() {

    /**
     * Made once in onCreate, so it and its submitted list outlive view recreation, and each new
     * RecyclerView is attached to this same instance.
     */
    private lateinit var adapter: CustomListAdapter
    private lateinit var viewModel: CustomListPostersViewModel
    private lateinit var recyclerView: RecyclerView
    private lateinit var layoutManager: RecyclerView.LayoutManager
    private lateinit var refreshLayout: SwipeRefreshLayout
    private lateinit var createCustomListButton: FloatingActionButton

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        adapter = CustomListAdapter()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_custom_list, container, false)

        recyclerView = view.findViewById<RecyclerView>(R.id.recyclerView).apply {
            adapter = this@CustomListFragment.adapter
        }

        // The apply block assigns the manager to recyclerView, so recyclerView must already be set
        // above.
        layoutManager = LinearLayoutManager(requireContext()).apply {
            recyclerView.layoutManager = this
        }

        createCustomListButton = view.findViewById(R.id.btn_create_custom_list)
        refreshLayout = view.findViewById(R.id.refresh)

        setupRefresh()
        setupCreateButton()
        applyInsetsToButtons()

        return view
    }

    override fun onDestroyView() {
        // Detaching the adapter, which is kept across views, unregisters the destroyed
        // RecyclerView from it so the adapter no longer refers to that view.
        recyclerView.adapter = null
        super.onDestroyView()
    }

    private fun setupRefresh() = with(refreshLayout) {
        setOnRefreshListener { requestRefresh() }
    }

    /**
     * Relies on viewModel having been set in onActivityCreated; the lateinit throws if this runs
     * earlier.
     */
    private fun requestRefresh() {
        viewModel.refresh()
    }

    private fun setupCreateButton() = with(createCustomListButton) {
        setOnClickListener { openCreateCustomList(it) }
    }

    private fun applyInsetsToButtons() {
        with(createCustomListButton) {
            ViewCompat.setOnApplyWindowInsetsListener(this) { v, insets -> applyButtonMargin(v, insets) }
        }
        with(recyclerView) {
            ViewCompat.setOnApplyWindowInsetsListener(this) { v, insets -> applyRecyclerPadding(v, insets) }
        }
    }

    /**
     * Only the bottom padding follows the system bar inset, and the other sides keep their layout
     * values. The insets are returned unchanged so they still reach other views.
     */
    private fun applyRecyclerPadding(v: View, insets: WindowInsetsCompat): WindowInsetsCompat {
        val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
        v.setPadding(v.paddingLeft, v.paddingTop, v.paddingRight, bars.bottom)

        return insets
    }

    /**
     * The bottom margin is the fab_small dimension plus the system bar inset, so 40px and a 48px
     * bar give 88px. It is recomputed from the dimension each time, so repeated inset dispatches
     * do not stack.
     */
    private fun applyButtonMargin(v: View, insets: WindowInsetsCompat): WindowInsetsCompat {
        val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
        val lp = v.layoutParams as ViewGroup.MarginLayoutParams
        lp.bottomMargin = resources.getDimension(R.dimen.fab_small).toInt() + bars.bottom

        return insets
    }

    private fun openCreateCustomList(view: View) {
        val createCustomListIntent = Intent(requireContext(), CreateCustomListActivity::class.java)
        // Request code 2 marks this launch apart from code 1, which is used when opening an
        // existing list.
        this.startActivityForResult(createCustomListIntent, 2)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        val activity = requireActivity()

        val repository = ServiceLocator.syncRepository
        val mediaRepository = ServiceLocator.configStore

        val factory = CustomListPostersViewModel.Factory(4, repository, mediaRepository)

        // Scoped to the activity, so the same view model instance survives this fragment's view
        // recreation and is shared with anything else that asks the activity for this type.
        viewModel = ViewModelProvider(activity, factory).get(CustomListPostersViewModel::class.java)

        observeViewModel()
    }

    private fun observeViewModel() {
        // Bound to the view lifecycle, so updates stop when the view is destroyed and each new
        // view gets its own observer, to which LiveData redelivers the latest value.
        viewModel.results.observe(viewLifecycleOwner, Observer {
            onListLoaded(it)
        })
    }

    private fun onListLoaded(r: Result<*>) {
        // Any result, success or not, ends the refresh spinner.
        refreshLayout.isRefreshing = false

        // Anything other than a Success, or a Success with a null result, yields an empty list and
        // clears the rows. The element type is not checked at runtime here.
        val result: List<CustomListItem> = (r as? Result.Success<*>)?.result as List<CustomListItem>? ?: listOf()
        adapter.submitList(result)
    }

    private inner class CustomListAdapter : ListAdapter<CustomListItem, CustomListAdapter.ItemViewHolder>(diffCallback) {
        /**
         * Built once per adapter, which requires the fragment to be attached when the adapter is
         * constructed in onCreate.
         */
        private val placeholderDrawable = ColorDrawable(ContextCompat.getColor(this@CustomListFragment.requireContext(), R.color.transparent_poster_placeholder))

        override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
            holder.bindItem(position)
        }

        /**
         * RecyclerView calls this overload; it falls back to a full bind when no payloads are
         * present.
         */
        override fun onBindViewHolder(holder: ItemViewHolder, position: Int, payloads: MutableList<Any>) {
            holder.bindItemWithPayloads(position, payloads)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.grid_item_custom_list, parent, false)
            return ItemViewHolder(view)
        }

        inner class ItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val titleView: TextView = itemView.findViewById(R.id.titleView)
            val descriptionView: TextView = itemView.findViewById(R.id.descriptionView)
            val countView: TextView = itemView.findViewById(R.id.countView)
            val dateView: TextView = itemView.findViewById(R.id.dateView)
            /**
             * Four poster slots in a fixed order; bindItem and the payload indexes address them by
             * position 0 to 3.
             */
            val posterViews = listOf(
                    itemView.findViewById<View>(R.id.image11),
                    itemView.findViewById(R.id.image12),
                    itemView.findViewById(R.id.image21),
                    itemView.findViewById(R.id.image22)
            )

            init {
                check(posterViews.size == 4) { "Number of image views are not correct." }
                itemView.setOnClickListener { openCustomList() }
            }

            private fun openCustomList() {
                // The position is NO_POSITION (-1) when the holder is no longer bound, for example
                // during a removal animation, and a click then does nothing.
                val position = bindingAdapterPosition
                if (position == -1) {
                    return
                }

                val detailsIntent = Intent(this@CustomListFragment.requireContext(), CustomListActivity::class.java)
                        .putExtra("custom_list", getItem(position).sourceList)
                this@CustomListFragment.startActivityForResult(detailsIntent, 1)
            }

            fun bindItem(position: Int) {
                val item = getItem(position)
                val (list, posters) = item

                bindDetails(list)

                // Covers every slot, so a row with fewer posters clears the extra views and
                // posters past the fourth are ignored. For example, two posters bind slots 0 and 1
                // and clear slots 2 and 3.
                for (i in 0 until posterViews.size) {
                    val posterImageUrlBuilder = posters.getOrNull(i)
                    bindPoster(i, posterImageUrlBuilder)
                }
            }

            fun bindItemWithPayloads(position: Int, payloads: MutableList<Any>) {
                if (payloads.isEmpty()) {
                    bindItem(position)
                    return
                }

                // Several updates to one row before it is rebound arrive as several payload lists.
                // They are merged here so each entry is applied in order.
                val flattenPayload = mutableListOf<Any>()

                // each payload is the list built by getChangePayload
                for (payload in payloads) {
                    val flatten = payload as List<Any>
                    flattenPayload.addAll(flatten)
                }

                for (payload in flattenPayload) when (payload) {
                    is ChangedIndexesPayload -> {
                        for (changedIndex in payload.changedIndexes) {
                            val changedIndexInt = changedIndex.toInt()
                            // An index past the new poster list gives null, which clears that
                            // slot; shrinking from three posters to two reports index 2 and clears
                            // it.
                            bindPoster(changedIndexInt, getItem(position).postersList.getOrNull(changedIndexInt))
                        }
                    }
                    is AddItem -> {
                        // getChangePayload always adds AddItem, so the text fields are rebound on
                        // every partial update.
                        bindDetails(getItem(position).component1())
                    }
                }
            }

            private fun bindDetails(customList: CustomList) {
                titleView.text = customList.name
                bindDescription(customList)
                bindCount(customList)
                bindDate(customList)
            }

            private fun bindDescription(customList: CustomList) {
                // An empty description hides the view with GONE so it takes no space.
                if (customList.description.isNotEmpty()) {
                    descriptionView.visibility = View.VISIBLE
                    descriptionView.text = customList.description
                } else {
                    descriptionView.visibility = View.GONE
                }
            }

            private fun bindDate(customList: CustomList) {
                // Shown as the prefix string followed by a relative span from now, rounded to
                // minutes, such as "5 minutes ago".
                val updateAt = customList.updatedAt.toInstant().toEpochMilli()
                dateView.text = String.format("%s %s",
                        this@CustomListFragment.getString(R.string.custom_list_last_updated_prefix),
                        DateUtils.getRelativeTimeSpanString(updateAt, Instant.now().toEpochMilli(), DateUtils.MINUTE_IN_MILLIS))
            }

            private fun bindCount(customList: CustomList) {
                // itemCount both picks the plural form and fills the format argument, so 1 and 3
                // can select different strings.
                countView.text = this@CustomListFragment.resources.getQuantityString(R.plurals.custom_list_items_count, customList.itemCount, customList.itemCount)
            }

            private fun bindPoster(i: Int, posterImageUrlBuilder: AltUrlBuilder?) {
                // The slots are declared as View, so each view at these ids must be an ImageView
                // or this cast throws.
                val poster = posterViews[i] as ImageView

                if (posterImageUrlBuilder != null) {
                    // The full W500 image loads with a MINIMUM-size thumbnail shown first, and a
                    // flat placeholder colour shows until either arrives.
                    val options = RequestOptions().placeholder(placeholderDrawable)

                    Glide.with(this@CustomListFragment)
                            .load(posterImageUrlBuilder.buildUrl(ImageSize.W500))
                            .thumbnail(Glide.with(this@CustomListFragment)
                                    .load(posterImageUrlBuilder.buildUrl(ImageSize.MINIMUM)))
                            .apply(options)
                            .into(poster)
                } else {
                    // Loading null through Glide replaces any earlier request on this recycled
                    // view, so a poster from another row is not left showing.
                    Glide.with(this@CustomListFragment)
                            .load(null as String?)
                            .into(poster)
                }
            }
        }
    }

    /**
     * Carries the indexes of poster slots that differ between the old and new item; the holder
     * converts each one to Int.
     */
    class ChangedIndexesPayload(
            val changedIndexes: List<Number>
    )

    /**
     * A marker with no data that tells the holder to rebind the text details.
     */
    class AddItem

    companion object {
        private val diffCallback = object : DiffUtil.ItemCallback<CustomListItem>() {
            override fun areItemsTheSame(oldItem: CustomListItem, newItem: CustomListItem): Boolean {
                // Rows are matched by list id, so a renamed list is updated in place rather than
                // removed and re-added.
                return oldItem.sourceList.id == newItem.sourceList.id
            }

            override fun areContentsTheSame(oldItem: CustomListItem, newItem: CustomListItem): Boolean {
                // Compares every field that bindDetails and bindPoster show; a difference in any
                // of them leads DiffUtil to call getChangePayload.
                return oldItem.sourceList.description == newItem.sourceList.description &&
                        oldItem.sourceList.name == newItem.sourceList.name &&
                        oldItem.sourceList.updatedAt == newItem.sourceList.updatedAt &&
                        oldItem.sourceList.itemCount == newItem.sourceList.itemCount &&
                        oldItem.postersList == newItem.postersList
            }

            override fun getChangePayload(oldItem: CustomListItem, newItem: CustomListItem): Any? {
                val payload = mutableListOf<Any>()
                val changedPosterIndexes = mutableListOf<Int>()

                // Scans up to the longer list so that both added and removed posters count. Old
                // [A, B, C] against new [A, D] gives indexes 1 and 2.
                val posterCount = Math.max(oldItem.postersList.size, newItem.postersList.size)

                for (i in 0 until posterCount) {
                    val oldPoster = oldItem.postersList.getOrNull(i)
                    val newPoster = newItem.postersList.getOrNull(i)

                    if (oldPoster != newPoster) {
                        changedPosterIndexes += i
                    }
                }

                if (changedPosterIndexes.isNotEmpty()) {
                    payload += ChangedIndexesPayload(changedIndexes = changedPosterIndexes)
                }

                payload += AddItem()

                return payload
            }
        }
    }

}
