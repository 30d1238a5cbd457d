/*
 * Base fragment that shows a horizontally scrolling strip of media pages backed by a
 * MediaPagingViewModel. The view model is built in onCreateView from a factory given the config
 * store and a subclass-supplied dummy item. It gets its media filter there or later through
 * setMediaFilter, whichever runs second. Page lists from pagesFlow are copied into the
 * subclass-built MediaAdapter, and each error from errorsFlow replaces the error toast already on
 * screen. Scrolling forward near the end of the list calls start() on the view model and, when
 * that returns true, the subclass hook onLoadMore.
 */
package app.brivilio

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.di.ServiceLocator
import app.media3.AdapterObject
import app.media3.MediaFilter
import app.media2.MediaPagingViewModel
import app.model.Medium
import app.ui.ErrorMessages.createErrorToast
import com.google.firebase.analytics.FirebaseAnalytics
import greenbits.moviepal.R

abstract class AbstractMediaFragment<T : Medium> : Fragment() {
    /**
     * Kept here because setMediaFilter may run before onCreateView has created the view model.
     */
    private var mediaFilter: MediaFilter? = null
    private lateinit var viewModel: MediaPagingViewModel
    private lateinit var adapter: MediaAdapter<T>
    private lateinit var recyclerView: RecyclerView
    private lateinit var layoutManager: LinearLayoutManager
    protected lateinit var analytics: FirebaseAnalytics
    /**
     * Last error toast, kept so the next error can cancel it instead of stacking a second one on
     * top.
     */
    private var toast: Toast? = null

    /**
     * Observed with the view's lifecycle, so the observer goes away with the view and is added
     * again on the next onCreateView.
     */
    private fun observeErrors() {
        viewModel
                .errorsFlow
                .observe(viewLifecycleOwner) { error: Throwable ->
                    showError(error)
                }
    }

    private fun showError(error: Throwable) {
        toast?.cancel()
        toast = createErrorToast(
                requireContext(),
                errorTextRes,
                error)
    }

    private fun observeItems() {
        viewModel
                .pagesFlow
                .observe(viewLifecycleOwner) { items: List<AdapterObject> ->
                    submitItems(items)
                }
    }

    private fun submitItems(items: List<AdapterObject>) {
        // A fresh ArrayList is needed because ListAdapter ignores a submitList call that passes
        // the same list instance it already holds, so a re-emitted list would never be diffed.
        adapter.submitList(ArrayList(items))
    }

    fun setMediaFilter(mediaFilter: MediaFilter?) {
        this.mediaFilter = mediaFilter!!
        // Before onCreateView the filter is only stored; once the view model exists it is applied
        // and loading starts at once.
        if (this::viewModel.isInitialized) {
            viewModel.mediaProvider = mediaFilter
            viewModel.start()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        analytics = FirebaseAnalytics.getInstance(requireContext())
    }

    @Suppress("UNCHECKED_CAST")
    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?): View {
        // Scoped to this fragment, so a view recreated after a configuration change reuses the
        // same view model and the pages it has loaded.
        viewModel = ViewModelProvider(
                this,
                MediaPagingViewModel.MediaViewModelFactory(ServiceLocator.instance.configStore, createDummyItem()))
                .get(MediaPagingViewModel::class.java)
        val view = inflater.inflate(R.layout.media_paging_recycler_view, container, false)
        setupRecyclerView(view)
        if (mediaFilter != null) {
            viewModel.mediaProvider = mediaFilter!!
            // Only start loading on a fresh creation, not when restoring state.
            if (savedInstanceState == null) {
                viewModel.start()
            }
        }
        observeItems()
        observeErrors()
        return view
    }

    private fun setupRecyclerView(view: View) {
        recyclerView = view.findViewById(R.id.filmsRecyclerView)
        layoutManager = LinearLayoutManager(
                requireContext(),
                LinearLayoutManager.HORIZONTAL,
                false)
        recyclerView.layoutManager = layoutManager
        recyclerView.itemAnimator = null
        recyclerView.setHasFixedSize(true)
        adapter = createAdapter(requireContext(), viewModel)
        recyclerView.adapter = adapter
        recyclerView.isNestedScrollingEnabled = false
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // Only forward horizontal scrolls (dx > 0) can trigger loading, and the check is
                // posted so it runs after this scroll callback returns.
                if (dx > 0) {
                    recyclerView.post {
                        // Load more when the last visible item nears the end of the list.
                        val itemsInAdapter = layoutManager.itemCount
                        val lastVisibleItem =
                                layoutManager
                                        .findLastVisibleItemPosition()
                        val mediaModel = viewModel
                        // Example: with 60 items, firstPage 1 and a trigger value of 20, a load is
                        // tried once the last visible position reaches 39.
                        if (lastVisibleItem
                                >= itemsInAdapter - mediaModel.firstPage - TRIGGER_MEDIA_PAGE_VALUE) {
                            // onLoadMore runs only when start() returns true.
                            if (mediaModel.start()) {
                                onLoadMore()
                            }
                        }
                    }
                }
            }
        })
    }

    protected abstract val errorTextRes: Int
    protected abstract fun createAdapter(context: Context, viewModel: MediaPagingViewModel): MediaAdapter<T>
    protected abstract fun onLoadMore()
    abstract fun createDummyItem(): T

    companion object {
        private const val TRIGGER_MEDIA_PAGE_VALUE = 20
    }
}
