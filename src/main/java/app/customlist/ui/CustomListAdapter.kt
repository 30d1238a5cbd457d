/*
 * Adapter that shows custom lists in a RecyclerView, each row with the list name and a backdrop
 * image. When a bound row has no backdrop yet, it calls the owner's requestBackdrop callback and
 * shows the fanart_list placeholder until a new listing arrives. Rows are diffed by list id, so a
 * listing whose backdrop changes is treated as the same item with new contents and is rebound in
 * place. Tapping a row opens CustomListActivity with that row's list in the "custom_list" extra.
 */
package app.customlist.ui

import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import app.image.ImageResolution
import app.model.CustomList
import app.ui.PosterLoader
import greenbits.moviepal.R
import greenbits.moviepal.feature.customlist.customlist.view.CustomListActivity

class CustomListAdapter(
    private val requestBackdrop: (CustomList) -> Unit
) : ListAdapter<CustomListListing, CustomListAdapter.CustomListViewHolder>(DIFF_CALLBACK) {

    companion object {
        /**
         * Item identity uses only the list id, while content equality is data class equality and
         * so includes the backdrop.
         */
        private val DIFF_CALLBACK = object : DiffUtil.ItemCallback<CustomListListing>() {
            override fun areItemsTheSame(oldItem: CustomListListing, newItem: CustomListListing): Boolean {
                return oldItem.customList.id == newItem.customList.id
            }

            override fun areContentsTheSame(oldItem: CustomListListing, newItem: CustomListListing): Boolean {
                return oldItem == newItem
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CustomListViewHolder {
        val itemView = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_custom_list, parent, false)
        return CustomListViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: CustomListViewHolder, position: Int) {
        bindListing(holder, position)
    }

    inner class CustomListViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val titleView: TextView = itemView.findViewById(R.id.list_name)
        val posterView: ImageView = itemView.findViewById(R.id.poster)

        init {
            itemView.setOnClickListener {
                // bindingAdapterPosition is NO_POSITION while the row is being removed or laid
                // out, so the click is ignored then instead of reading a stale index.
                val position = bindingAdapterPosition
                if (position != RecyclerView.NO_POSITION) {
                    getListingAt(position)?.let { item ->
                        val intent = Intent(itemView.context, CustomListActivity::class.java)
                            .putExtra("custom_list", item.customList)
                        itemView.context.startActivity(intent)
                    }
                }
            }
        }
    }

    fun getListingAt(position: Int): CustomListListing? = getItem(position)

    /**
     * Each bind of a row without a backdrop calls requestBackdrop again, so the receiver has to
     * tolerate repeated requests for the same list. The image load still runs with an empty URL
     * list, so the placeholder replaces whatever image the recycled view showed before.
     */
    private fun bindBackdrop(holder: CustomListViewHolder, listing: CustomListListing?) {
        if (listing?.backdrop == null) {
            listing?.let { requestBackdrop(it.customList) }
        }

        PosterLoader.loadBackdropImage(
            holder.posterView,
            listing?.backdrop?.let { listOf(it) } ?: emptyList(),
            ImageResolution.W300,
            R.drawable.fanart_list
        )
    }

    fun bindListing(holder: CustomListViewHolder, position: Int) {
        val listing = getListingAt(position)
        // A null listing leaves the title blank instead of keeping the recycled row's old text.
        holder.titleView.text = listing?.customList?.name ?: ""
        bindBackdrop(holder, listing)
    }
}
