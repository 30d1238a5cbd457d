/*
 * Shows the shared view model's status list in a horizontal RecyclerView and updates the adapter
 * each time the statuses LiveData emits.
 */
package app.movie.ui

import greenbits.moviepal.R

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.friends2.FriendStatusViewModel

class ItemListFragment : Fragment() {
  private lateinit var viewModel: FriendStatusViewModel
  private lateinit var adapter: ShowListAdapter

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
    return inflater.inflate(R.layout.fragment_friends, container, false)?.apply {
      findViewById<RecyclerView>(R.id.recyclerView).apply {
        layoutManager = LinearLayoutManager(requireContext(), LinearLayoutManager.HORIZONTAL, false)

        // The same adapter goes to the RecyclerView and to the fragment field that
        // observeViewModel later fills.
        adapter = ShowListAdapter(this@ItemListFragment).also { this@ItemListFragment.adapter = it }

        isNestedScrollingEnabled = false
      }

      // This is scoped to the parent fragment, so it returns the parent's existing instance rather
      // than a new one.
      viewModel = ViewModelProvider(requireParentFragment()).get(FriendStatusViewModel::class.java)
      observeViewModel()
    }
  }

  private fun observeViewModel() {
    // Null emissions are skipped, so the last list stays on screen.
    viewModel.statuses.observe(viewLifecycleOwner) { friends ->
      friends?.apply { adapter.items = this }
    }
  }
}
