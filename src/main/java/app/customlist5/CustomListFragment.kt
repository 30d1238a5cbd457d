/*
 * Shows custom lists in a RecyclerView built in code, fed by an activity-scoped
 * CustomListsViewModel whose LiveData results are bound to a CustomListAdapter. The adapter is
 * made in onCreate and attached in onCreateView, while the view model is fetched and then observed
 * in onViewCreated. Adapter callbacks that reach the view model therefore fire only after that
 * observation has put rows on screen. Tapping a list opens CustomListActivity, and the other
 * callback asks the view model to load posters for that list.
 */
package app.customlist5

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.image.AltUrlBuilder
import app.model.CustomList
import app.customlists.CustomListAdapter
import app.lorlavo.support.Result
import customlists.viewmodel.CustomListsViewModel
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import greenbits.moviepal.feature.customlist.customlist.view.CustomListActivity

class CustomListFragment : Fragment() {
    private lateinit var viewModel: CustomListsViewModel
    private lateinit var adapter: CustomListAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Built in onCreate so it already exists when onCreateView reads it.
        adapter = CustomListAdapter(
            onCustomListClicked = ::openCustomList,
            loadPosters = ::selectItem,
        )
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return RecyclerView(requireContext()).apply {
            adapter = this@CustomListFragment.adapter
            layoutManager = LinearLayoutManager(requireContext())
            // Lets rows draw into the bottom padding set from insets, so they can scroll under the
            // system bar.
            clipToPadding = false
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        listenWindowInsets()

        // Scoped to the activity, so other fragments of that activity share this instance and its
        // state.
        viewModel = ViewModelProvider(requireActivity(), CustomListsViewModel.Factory())[CustomListsViewModel::class.java]
        observeState()
    }

    private fun listenWindowInsets() {
        ViewCompat.setOnApplyWindowInsetsListener(requireView()) { view, windowInsets ->
            applyWindowInsets(view, windowInsets)
        }
    }

    // Pads the list's bottom by the bottom window inset so the last items stay visible.
    private fun applyWindowInsets(v: View, windowInsets: WindowInsetsCompat): WindowInsetsCompat {
        val insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars())
        v.setPadding(v.paddingLeft, v.paddingTop, v.paddingRight, insets.bottom)

        return windowInsets
    }

    private fun observeState() {
        viewModel.getLiveData().observe(viewLifecycleOwner) { result ->
            result?.bindList()
        }
    }

    private fun Result<Any>.bindList() {
        // Anything other than a Success holding a list submits an empty list, so any other result
        // clears the rows.
        adapter.submitList((this as? Result.Success<Any?>)?.result as? List<Pair<CustomList, List<AltUrlBuilder?>>> ?: emptyList())
    }

    private fun openCustomList(customList: CustomList) {
        Intent(requireContext(), CustomListActivity::class.java)
            .putExtra("custom_list", customList)
            .let(::startActivity)
    }

    private fun selectItem(customList: CustomList) {
        viewModel.loadPosters(customList)
    }
}
