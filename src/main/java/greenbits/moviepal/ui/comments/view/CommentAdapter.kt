/*
 * Renders a list of comments in a RecyclerView, each row showing the author's avatar, their
 * rating, their name, a formatted date, the comment HTML in a WebView and a like/count button
 * pair. onBindViewHolder is the single entry point for drawing a row, and it delegates to
 * bindUserInfo, bindHighlight and bindActions. Clicks inside a row go back through the
 * CommentViewHolder, which either forwards the comment id to the CommentsViewModel or starts an
 * activity. highlightComment stores the slug of the author whose rows show the chip group and asks
 * for those rows to be rebound. DIFF_CALLBACK matches rows by comment id.
 */
package greenbits.moviepal.ui.comments.view

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.core.view.isGone
import androidx.core.view.isVisible
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import app.comments.CommentsFragment
import app.comments2.CommentWithMetadata
import app.comments2.CommentsViewModel
import app.lorlavo.support.DateFormats
import app.trakt2.Comment
import app.trakt2.CommentStyles
import app.model.TraktUser
import com.google.android.material.button.MaterialButton
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import greenbits.moviepal.R
import greenbits.moviepal.feature.traktuserprofile.view.UserProfileActivity
import java.time.format.DateTimeFormatter

/**
 * The fragment supplies the context for the resources built in init, and it also receives results
 * from the editor activity. The adapter must therefore be created while the fragment is attached.
 */
internal class CommentAdapter(
    private val viewModel: CommentsViewModel,
    private val fragment: CommentsFragment
) : ListAdapter<CommentWithMetadata, CommentAdapter.CommentViewHolder>(DIFF_CALLBACK) {

    // slug of the user whose comments show the chip group
    private var highlight: String? = null
    /**
     * Holds the string returned by CommentStyles.buildStyleSheet, which is placed in front of
     * every comment's HTML when a row is bound.
     */
    private val baseUrl: String
    /**
     * Built once and shared by every row as the Glide placeholder.
     */
    private val placeholderDrawable: Drawable

    init {
        val ctx = fragment.requireContext()

        baseUrl = CommentStyles.buildStyleSheet(ctx)
        // mutate() gives this drawable its own state, so the tint applied here does not spread to
        // other users of the same avatar resource.
        placeholderDrawable = ContextCompat.getDrawable(fragment.requireContext(), R.drawable.ic_avatar)!!.mutate().apply {
            setColorFilter(
                PorterDuffColorFilter(
                    ContextCompat.getColor(fragment.requireContext(), R.color.color_text_secondary),
                    PorterDuff.Mode.SRC_ATOP
                )
            )
        }
    }

    /**
     * Binds the user info for a [comment].
     *
     * @param holder The holder instance to bind with.
     * @param comment The [Comment] instance of the model.
     */
    private fun bindUserInfo(
        holder: CommentViewHolder,
        comment: Comment?,
        user: TraktUser?
    ) {
        // The tinted placeholder is shown while the avatar loads.
        val options = RequestOptions().placeholder(placeholderDrawable)
        Glide.with(holder.itemView.context)
            .load(user?.avatarUrl)
            .apply(options)
            .into(holder.avatarView)

        // Both branches set visibility because holders are recycled, so a row without a rating
        // must hide a container left visible by an earlier comment.
        if (comment?.rating != null) {
            holder.detailContainer.isVisible = true
            holder.titleView.text = comment.rating.toString()
        } else {
            holder.detailContainer.isVisible = false
        }
        // The display name falls back to the username. A null user yields null text, which clears
        // the view.
        holder.titleText.text = user?.let { u ->
            u.name ?: u.username
        }
    }

    /**
     * Binds the highlight visibility in a [comment].
     *
     * @param holder The holder instance to bind with.
     * @param comment The [Comment] instance of the model.
     */
    private fun bindHighlight(holder: CommentViewHolder, comment: Comment?) {
        // For example, with highlight "alice", a comment whose userSlug is "alice" shows the chip
        // group. A null highlight hides it on every row.
        val showHighlight = comment != null &&
            this.highlight != null &&
            comment.userSlug == this.highlight
        holder.chipGroup.isGone = !showHighlight
    }

    /**
     * Binds the user actions in a [comment].
     *
     * @param holder The holder instance to bind with.
     * @param commentWithMetadata The [CommentWithMetadata] instance of the model.
     */
    private fun bindActions(holder: CommentViewHolder, commentWithMetadata: CommentWithMetadata) {
        // check if comment is liked already
        val isLiked = commentWithMetadata.isLikedByCurrentUser
        // There are three states. Null means the like state is unknown, so the like button is
        // shown but disabled. True shows the count button with numLikes. False shows the like
        // button carrying the count.
        if (isLiked != null) {
            holder.likeButton.isEnabled = true
            if (isLiked) {
                holder.likeButton.isVisible = false
                holder.countButton.apply {
                    isVisible = true
                    // This relies on comment being non-null whenever isLikedByCurrentUser is true.
                    text = String.format("%d", commentWithMetadata.comment!!.numLikes)
                }
            } else {
                holder.likeButton.apply {
                    isVisible = true
                    text =
                        if (commentWithMetadata.comment != null) String.format("%d", commentWithMetadata.comment!!.numLikes)
                        else ""
                }
                holder.countButton.isVisible = false
            }
        } else {
            holder.likeButton.isVisible = true
            holder.likeButton.isEnabled = false
            holder.countButton.isVisible = false
        }
    }

    /**
     * attachToRoot is false because the RecyclerView attaches the row itself.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        CommentViewHolder(
            LayoutInflater.from(parent.context).inflate(
                R.layout.item_comment,
                parent,
                false
            )
        )

    /**
     * Binds the [Comment] information to a view holder.
     *
     * @param holder The holder instance to bind with.
     * @param position The adapter position of the item to bind.
     */
    override fun onBindViewHolder(holder: CommentViewHolder, position: Int) {
        val commentWithMetadata = getItem(position)!!
        val comment = commentWithMetadata.comment
        // A null comment clears the name, date and WebView content, so a recycled holder shows
        // nothing from its previous item.
        if (comment != null) {
            bindUserInfo(holder, comment, commentWithMetadata.user)
            holder.bodyText.text = DATE_FORMATTER.format(comment.updatedAt)
            // Putting the stylesheet string before the comment HTML means its rules come first in
            // the loaded document.
            holder.contentWebView.loadDataWithBaseURL(
                "fake://",
                baseUrl + comment.commentHtml,
                "text/html",
                "UTF-8",
                null
            )
        } else {
            bindUserInfo(holder, null, null)
            holder.bodyText.text = ""
            holder.contentWebView.loadData("", "text/html", "UTF-8")
        }

        // These run in both branches, so highlight and button state are always reset for the
        // current item.
        bindHighlight(holder, comment)
        bindActions(holder, commentWithMetadata)
    }

    /**
     * Only rows whose author slug equals the new slug are notified. A null slug matches only
     * comments whose userSlug is null.
     */
    fun highlightComment(slug: String?) {
        this.highlight = slug

        for (idx in 0 until itemCount) {
            val commentWithMetadata = getItem(idx)
            commentWithMetadata.comment?.let { com ->
                if (com.userSlug == slug) {
                    // A non-empty payload lets the default item animator rebind the same holder.
                    // No payload-aware bind is overridden, so the full onBindViewHolder runs.
                    notifyItemChanged(idx, RefreshPayload())
                }
            }
        }
    }

    private class RefreshPayload

    /**
     * The class is inner so that click handlers can reach getItem, viewModel and fragment.
     */
    inner class CommentViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        val avatarView: ImageView = itemView.findViewById(R.id.image_comment_avatar)

        val detailContainer: ViewGroup = itemView.findViewById(R.id.view_comment_detail_container)

        val titleView: TextView = itemView.findViewById(R.id.text_comment_title)

        val titleText: TextView = itemView.findViewById(R.id.text_comment_name)

        val bodyText: TextView = itemView.findViewById(R.id.text_comment_body)

        val contentWebView: WebView = itemView.findViewById(R.id.web_view_comment_content)

        val likeButton: MaterialButton = itemView.findViewById(R.id.btn_comment_like)

        val countButton: MaterialButton = itemView.findViewById(R.id.btn_comment_count)

        val chipGroup: ChipGroup = itemView.findViewById(R.id.group_comment_chips)

        val firstChip: Chip = itemView.findViewById(R.id.chip_comment_first)

        val secondChip: Chip = itemView.findViewById(R.id.chip_comment_second)

        init {
            // With a transparent background, the row's own background shows behind the comment
            // HTML.
            contentWebView.settings.javaScriptEnabled = false
            contentWebView.webChromeClient = WebChromeClient()
            contentWebView.setBackgroundColor(Color.TRANSPARENT)

            firstChip.setOnClickListener { v -> openEditor(v) }
            secondChip.setOnClickListener { v -> onOptionsClick(v) }
            // Avatar and name share one callback, so tapping either one opens the same profile.
            val callback = { v: View -> openUserProfile(v) }
            avatarView.setOnClickListener { v -> onAvatarClick(callback, v) }
            titleText.setOnClickListener { v -> onNameClick(callback, v) }
            setupLikeButton()
            setupDeleteButton()
        }

        private fun openEditor(v: View) {
            // The position is NO_POSITION when the holder is no longer bound to an adapter item,
            // for example during removal. Clicks in that state are ignored.
            if (bindingAdapterPosition == RecyclerView.NO_POSITION) return
            val context = v.context
            val comment = getItem(bindingAdapterPosition).comment!!
            val intent = WriteCommentActivity.createIntent(context!!, comment)
            // Starting through the fragment delivers the result to the fragment's onActivityResult
            // with request code 0.
            fragment.startActivityForResult(intent, 0)
        }

        private fun onOptionsClick(v: View) {
            if (bindingAdapterPosition == RecyclerView.NO_POSITION) return
            val context = v.context
            val comment = getItem(bindingAdapterPosition).comment!!
            showDeleteDialog(context!!, comment)
        }

        private fun openUserProfile(v: View) {
            val context = v.context
            if (bindingAdapterPosition == RecyclerView.NO_POSITION) return
            // The profile opens only when both the comment and the user are present. The user is
            // passed under the "trakt_user" extra.
            val (comment, user) = getItem(bindingAdapterPosition)
            if (comment != null && user != null) {
                val intent = Intent(context, UserProfileActivity::class.java).apply {
                    putExtra("trakt_user", user)
                }
                context.startActivity(intent)
            }
        }

        private fun onAvatarClick(l: (View) -> Unit, v: View) {
            l.invoke(v)
        }

        private fun onNameClick(l: (View) -> Unit, v: View) {
            l.invoke(v)
        }

        private fun setupLikeButton() {
            likeButton.setOnClickListener(this@CommentViewHolder::onLikeClicked)
        }

        /**
         * The like button forwards the comment id to viewModel.hideComment. A row with no comment
         * does nothing.
         */
        private fun onLikeClicked(v: View) {
            val position = bindingAdapterPosition
            if (position == RecyclerView.NO_POSITION) {
                return
            }

            val comment = getItem(position).comment
            if (comment != null) {
                viewModel.hideComment(comment.id)
            }
        }

        private fun setupDeleteButton() {
            countButton.setOnClickListener(this@CommentViewHolder::onDeleteClicked)
        }

        /**
         * The count button forwards the comment id to viewModel.unhideComment. Unlike
         * onLikeClicked, this assumes the comment is non-null.
         */
        private fun onDeleteClicked(v: View) {
            val position = bindingAdapterPosition
            if (position == RecyclerView.NO_POSITION) {
                return
            }

            val comment = getItem(position).comment!!
            viewModel.unhideComment(comment.id)
        }

        /**
         * Deletion happens only through the positive button. The negative button has no listener
         * and just dismisses the dialog.
         */
        private fun showDeleteDialog(context: Context, comment: Comment) {
            AlertDialog.Builder(context)
                .setTitle(R.string.comment_dialog_delete_title)
                .setPositiveButton(R.string.comment_dialog_delete_confirm_button) { _, _ -> onDeleteConfirmed(comment) }
                .setNegativeButton(R.string.comment_dialog_cancel_button, null)
                .show()
        }

        private fun onDeleteConfirmed(comment: Comment) {
            viewModel.deleteComment(comment.id)
        }
    }

    companion object {
        /**
         * DiffUtil calls areContentsTheSame only after areItemsTheSame returned true, which
         * requires both comments to be non-null, so the non-null assertions hold there. Only
         * markdown, user and like state are compared, so a change in numLikes, rating or updatedAt
         * alone does not rebind the row.
         */
        private val DIFF_CALLBACK = object : DiffUtil.ItemCallback<CommentWithMetadata>() {
            override fun areContentsTheSame(oldItem: CommentWithMetadata, newItem: CommentWithMetadata) =
                (
                    oldItem.comment!!.commentMarkdown == newItem.comment!!.commentMarkdown &&
                        oldItem.user == newItem.user &&
                        oldItem.isLikedByCurrentUser == newItem.isLikedByCurrentUser
                    )

            // Two entries count as the same item only if both have comments with equal ids.
            // Entries without a comment never match anything and are treated as a removal plus an
            // insertion.
            override fun areItemsTheSame(oldItem: CommentWithMetadata, newItem: CommentWithMetadata): Boolean {
                return oldItem.comment != null &&
                    newItem.comment != null &&
                    oldItem.comment!!.id == newItem.comment!!.id
            }
        }

        /**
         * One formatter is shared by every row to format updatedAt into the date text.
         */
        private val DATE_FORMATTER: DateTimeFormatter = DateFormats.mediumDateFormatter()
    }
}
