/*
 * Lists the signed-in user's shared lists. The view model's state drives one message line, a
 * sign-in button and the adapter's rows: Loading shows the sign-in prompt and button, Error shows
 * an error, and Success shows the lists or an empty message. Tapping a row opens that list by id;
 * the sign-in button opens the login screen.
 */
package selvalor

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.di.ServiceLocator
import app.lorlavo.support.Result
import app.ralmelio.SelvaLorViewModel
import greenbits.moviepal.R
import greenbits.moviepal.feature.login.view.LoginActivity
import greenbits.moviepal.feature.selvalor.sharedlist.view.SharedListActivity

/**
 * The shared lists page of the main screen: the signed-in user's shared lists ("selvaLor") with
 * their item counts and members (a row opens the list); signed out, it asks for the sign-in.
 */
class SelvaLorFragment : Fragment() {
    /**
     * A field of the fragment, so the same adapter is reused when the view is recreated.
     */
    private val adapter = SelvaLorAdapter()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_selva_lor, container, false)
        view.findViewById<RecyclerView>(R.id.selva_lor_list).apply {
            layoutManager = LinearLayoutManager(requireContext())
            // this@ is needed: inside apply, plain adapter would mean the RecyclerView's own
            // property.
            adapter = this@SelvaLorFragment.adapter
        }
        view.findViewById<View>(R.id.selva_lor_sign_in).setOnClickListener {
            startActivity(Intent(requireContext(), LoginActivity::class.java))
        }
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Scoped to the fragment, so the view model and its state survive rotation.
        val viewModel = ViewModelProvider(
            this,
            SelvaLorViewModel.Factory(ServiceLocator.userRepository, ServiceLocator.accountRepository, ServiceLocator.eventDispatcher)
        )[SelvaLorViewModel::class.java]
        // Observing with viewLifecycleOwner stops updates once the view is destroyed, so no
        // callback touches a dead view.
        viewModel.selvaLorState.observe(viewLifecycleOwner) { state ->
            val message = view.findViewById<TextView>(R.id.selva_lor_message)
            // Signed out, the repository stays Loading until someone signs in.
            view.findViewById<View>(R.id.selva_lor_sign_in).visibility = if (state is Result.Loading) View.VISIBLE else View.GONE
            // The null branch is needed because a LiveData value may be null before the first
            // state arrives.
            message.text = when (state) {
                is Result.Loading -> getString(R.string.shared_lists_sign_in)
                is Result.Error -> getString(R.string.shared_lists_error)
                is Result.Success -> if (state.result.isEmpty()) getString(R.string.shared_lists_empty) else ""
                null -> ""
            }
            // Any state other than Success empties the list, so old rows don't stay under an
            // error.
            adapter.items = (state as? Result.Success)?.result.orEmpty()
        }
    }

    private class SelvaLorAdapter : RecyclerView.Adapter<SelvaLorAdapter.Holder>() {
        /**
         * Each assignment redraws every row through notifyDataSetChanged; no diffing.
         */
        var items: List<SelvaLorViewModel.Item> = emptyList()
            set(value) {
                field = value
                notifyDataSetChanged()
            }

        /**
         * Looks the two text views up once per holder instead of on every bind.
         */
        class Holder(view: View) : RecyclerView.ViewHolder(view) {
            val name: TextView = view.findViewById(R.id.shared_list_name)
            val details: TextView = view.findViewById(R.id.shared_list_details)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            Holder(LayoutInflater.from(parent.context).inflate(R.layout.item_shared_list, parent, false))

        override fun getItemCount() = items.size

        override fun onBindViewHolder(holder: Holder, position: Int) {
            val item = items[position]
            holder.name.text = item.list.name
            // A member shows under their Trakt name, else their account's name or email.
            val members = item.members.joinToString { (ids, traktUser) -> traktUser?.name ?: ids.imdbId ?: ids.slug.orEmpty() }
            // numItems picks the plural form and fills the first placeholder, and the member names
            // fill the second; e.g. 1 item takes the "one" form.
            holder.details.text = holder.itemView.resources.getQuantityString(R.plurals.shared_list_details, item.numItems, item.numItems, members)
            holder.itemView.setOnClickListener {
                // Passes only the list id; the next screen loads the rest.
                it.context.startActivity(Intent(it.context, SharedListActivity::class.java).putExtra("shared_list_id", item.list.id))
            }
        }
    }
}
