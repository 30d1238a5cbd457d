/*
 * Shows a conversation as a RecyclerView list that mixes user-written messages with system notices
 * about a shared list: a member joined or left, a movie was added or removed, or the list was
 * renamed. getItemViewType maps each message class to a code, onCreateViewHolder inflates the user
 * layout for 0 and the system layout for any other code, and bindItem dispatches on the holder's
 * stored code to a type-specific binder. Names, avatars, posters and movie details come from
 * lookup maps the caller assigns, and each assignment, like a new items list, redraws the whole
 * list.
 */
package greenbits.moviepal.feature.conversations.view

import app.image.AltUrlBuilder
import app.image.ImageSize

import greenbits.moviepal.R
import app.conversation.ConversationMessage
import app.conversation.SharedListMovieAddedConversationMessage
import app.conversation.SharedListMovieRemovedConversationMessage
import app.conversation.SharedListRenamedConversationMessage
import app.conversation.SharedListUserJoinedConversationMessage
import app.conversation.SharedListUserLeftConversationMessage
import app.conversation.UserConversationMessage
import app.model.MediaIds
import app.model.TitleDetails
import app.model.TraktUser
import movies.id.ItemRef

import android.annotation.SuppressLint
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.text.SpannableString
import android.text.Spanned
import android.text.format.DateUtils
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.PopupMenu
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide

import greenbits.moviepal.feature.moviedetails.movie.view.MovieActivity

import java.time.Instant
import java.time.ZonedDateTime

class ConversationAdapter(private val conversationId:String,
                          private val isReadOnly: Boolean)
    : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * getViewType lets bindItem choose a binder from the holder itself rather than re-deriving it
     * from the item.
     */
    abstract class BaseViewHolder : RecyclerView.ViewHolder {
        constructor(parent: View) : super(parent)
        abstract fun getViewType(): Int
    }

    /**
     * Keeps the code it was created with, so one class serves codes 6 to 10 and any unknown code.
     */
    class SystemMessageViewHolder(private val viewType: Int, parent: View)
        : BaseViewHolder(parent) {
        val timeView: TextView = parent.findViewById(R.id.time_view)
        val messageView: TextView = parent.findViewById(R.id.message_view)
        override fun getViewType(): Int {
            return viewType
        }
    }

    /**
     * Inner so its click handlers can read the adapter's items, movies and conversationId at the
     * moment of the click.
     */
    inner class UserMessageViewHolder(parent: View) : BaseViewHolder(parent) {
        override fun getViewType() = 0
        val headerView: TextView = parent.findViewById(R.id.user_msg_time_view)
        val avatarView: ImageView = parent.findViewById(R.id.avatar_image)
        val contentView: TextView = parent.findViewById(R.id.message_view)
        val posterView: ImageView = parent.findViewById(R.id.movie_poster)
        val openButton: Button = parent.findViewById(R.id.open_conversation_btn)

        /**
         * One popup per holder, anchored to the row, with a single copy entry whose click handler
         * setupCopyMenu replaces on every bind.
         */
        private val popup: PopupMenu = PopupMenu(parent.context, parent)
        val copyItem: MenuItem = popup.menu.add(R.string.copy_message_opt)

        init {
            parent.setOnLongClickListener { v: View -> showPopupMenu(v) }
            setupOpenButtonClick()
            setupPosterClick()
        }

        private fun showPopupMenu(view: View): Boolean {
            popup.show()
            return true
        }

        private fun setupPosterClick() {
            posterView.setOnClickListener { view: View? ->
                openMovie(
                    this@UserMessageViewHolder,
                    this@ConversationAdapter,
                    view
                )
            }
        }

        /**
         * Looks up the message through the holder's current adapter position rather than a
         * captured message, because holders are reused. NO_POSITION means the row is being removed
         * or not yet laid out, and the tap is ignored. The tap also does nothing when the message
         * has no item or its movie is absent from movies, which is keyed by the item's numeric id.
         */
        private fun openMovie(vh: UserMessageViewHolder, adapter: ConversationAdapter, v: View?) {
            val position = vh.bindingAdapterPosition
            if (position == RecyclerView.NO_POSITION)
                return
            val item = adapter.items[position] as UserConversationMessage
            val movieId = item.itemId ?: return
            val movie = adapter.movies[movieId.id] ?: return
            vh.itemView.context.also {
                it.startActivity(Intent(it, MovieActivity::class.java).putExtra("movie", movie))
            }
        }

        private fun setupOpenButtonClick() {
            openButton.setOnClickListener({ view ->
                openConversation(this@UserMessageViewHolder, this@ConversationAdapter, view)
            })
        }

        /**
         * bindUserMessage shows this button only when itemType is non-null and the adapter is not
         * read-only; the new screen gets this conversation's id plus the message's parent and
         * item.
         */
        private fun openConversation(vh: UserMessageViewHolder, adapter: ConversationAdapter, v: View?) {
            val position = vh.bindingAdapterPosition
            if (position == RecyclerView.NO_POSITION)
                return
            val item = adapter.items[position] as UserConversationMessage
            vh.itemView.context.also {
                it.startActivity(
                    Intent(it, ConversationActivity::class.java)
                        .putExtra("conversation_id", adapter.conversationId)
                        .putExtra("parent_type", item.parentType.value)
                        .putExtra("parent_id", item.parentId)
                        .putExtra("item_type", item.itemType!!)
                        .putExtra("item_id", item.itemId!!.id)
                )
            }
        }
    }
    /**
     * A new list redraws every row rather than computing a diff; the three lookup maps below do
     * the same, since any row may depend on them.
     */
    var items : List<ConversationMessage> = emptyList()
        @SuppressLint("NotifyDataSetChanged")
        set(value) {
            field = value
            notifyDataSetChanged()
        }
    /**
     * Keyed by the sender string of each message; the pair's second part gives name and avatar,
     * and the first part gives the fallbacks used by findUserName and findAvatarUrl.
     */
    var userProfiles :Map<String, Pair<MediaIds?, TraktUser?>>  = emptyMap()
        @SuppressLint("NotifyDataSetChanged")
        set(value) {
            field = value
            notifyDataSetChanged()
        }
    /**
     * A missing entry leaves bindUserMessage loading a null poster URL.
     */
    var posterImages : Map<ItemRef, AltUrlBuilder> = mapOf()
        @SuppressLint("NotifyDataSetChanged")
        set(value) {
            field = value
            notifyDataSetChanged()
        }
    /**
     * Keyed by the numeric id inside an ItemRef; a null or missing entry gives an empty title in
     * the movie notices.
     */
    var movies : Map<Int, TitleDetails?> = mapOf()
        @SuppressLint("NotifyDataSetChanged")
        set(value) {
            field = value
            notifyDataSetChanged()
        }
    /**
     * Turns the movie title inside the formatted notice into a link that opens MovieActivity, and
     * the system holder's LinkMovementMethod lets the span receive taps. The span covers the first
     * place the title appears: if the text were "Ana added Up", indexOf gives 10 and the span runs
     * from 10 to 12. An unknown movie gives an empty title, so indexOf returns 0 and the span is
     * empty.
     */
    private fun bindMovieAddedMessage(vh: SystemMessageViewHolder, msg: SharedListMovieAddedConversationMessage) {
        val context = vh.itemView.context
        vh.timeView.text = formatRelativeTime(msg.createdOn)
        val movie = movies[msg.movieId.id]
        val movieName = movie?.title?:""
        val fullText = context.getString(
            R.string.item_added_formatter,
            findUserName(msg.sender), movieName)
        val clickableText = SpannableString(fullText)
        val index = fullText.indexOf(movieName)
        clickableText.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) {
                context.startActivity(Intent(context, MovieActivity::class.java)
                    .putExtra("movie", movie))
            }
        }, index, index + movieName.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
        vh.messageView.text = clickableText
    }

    /**
     * Builds the link the same way as bindMovieAddedMessage, but uses the removal format string.
     */
    private fun bindMovieRemovedMessage(vh: SystemMessageViewHolder, msg: SharedListMovieRemovedConversationMessage) {
        val context = vh.itemView.context
        vh.timeView.text = formatRelativeTime(msg.createdOn)
        val movie = movies[msg.movieId.id]
        val movieName = movie?.title?:""
        val fullText = context.getString(
            R.string.item_removed_formatter,
            findUserName(msg.sender), movieName)
        val clickableText = SpannableString(fullText)
        val index = fullText.indexOf(movieName)
        clickableText.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) {
                context.startActivity(Intent(context, MovieActivity::class.java)
                    .putExtra("movie", movie))
            }
        }, index, index + movieName.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
        vh.messageView.text = clickableText
    }

    private fun bindRenamedMessage(vh: SystemMessageViewHolder, msg: SharedListRenamedConversationMessage) {
        val context = vh.itemView.context
        vh.timeView.text = formatRelativeTime(msg.createdOn)
        vh.messageView.text = context.getString(
            R.string.conversation_renamed_formatter,
            findUserName(msg.sender),
            msg.oldName,
            msg.newName)
    }

    private fun bindUserJoinedMessage(vh: SystemMessageViewHolder, msg: SharedListUserJoinedConversationMessage) {
        val context = vh.itemView.context
        vh.timeView.text = formatRelativeTime(msg.createdOn)
        vh.messageView.text = context.getString(
            R.string.user_joined_formatter,
            findUserName(msg.sender))
    }

    private fun bindUserLeftMessage(vh: SystemMessageViewHolder, msg: SharedListUserLeftConversationMessage) {
        val context = vh.itemView.context
        vh.timeView.text = formatRelativeTime(msg.createdOn)
        vh.messageView.text = context.getString(
            R.string.user_left_formatter, findUserName(msg.sender)
        )
    }

    /**
     * Rebinding on every bind makes a recycled holder copy the message it shows now, not the one
     * it showed before.
     */
    private fun setupCopyMenu(vh: UserMessageViewHolder, msg: UserConversationMessage) {
        vh.copyItem.setOnMenuItemClickListener { item ->
            copyMessageToClipboard(vh, msg, item)
        }
    }
    /**
     * Copies the raw message text as plain text with no label, confirms with a short toast, and
     * returns true to mark the click as handled.
     */
    private fun copyMessageToClipboard(vh: UserMessageViewHolder, msg: UserConversationMessage, item: MenuItem?): Boolean {
        val clipboard =
            vh.itemView.context
                .getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val clip = ClipData.newPlainText(null, msg.text)
        clipboard.setPrimaryClip(clip)
        Toast.makeText(vh.itemView.context, R.string.message_copied, Toast.LENGTH_SHORT).show()
        return true
    }
    /**
     * Each view state is set on both branches because holders are recycled and would otherwise
     * keep the previous row's visibility, image or header.
     */
    private fun bindUserMessage(vh: UserMessageViewHolder, msg: UserConversationMessage) {
        vh.contentView.text = msg.text

        val displayName = findUserName(msg.sender)
        vh.avatarView.contentDescription = findUserName(msg.sender)
        val avatarUrl = findAvatarUrl(msg.sender)
        if (avatarUrl != null) {
            Glide.with(vh.itemView.context)
                .load(avatarUrl)
                .into(vh.avatarView)
        } else {
            // Clearing the drawable stops a recycled holder from showing another sender's avatar.
            vh.avatarView.setImageDrawable(null)
        }

        // Attached items are hidden in read-only mode even when present, so the open button and
        // poster are never tappable there.
        if (msg.itemType != null && !isReadOnly) {
            vh.openButton.visibility = View.VISIBLE
            vh.posterView.visibility = View.VISIBLE
            val itemId = msg.itemId!!
            // Requests the smallest size from the builder; with no builder for this item the URL
            // is null.
            val imageUrl = posterImages[itemId]?.buildUrl(ImageSize.MINIMUM)
            Glide.with(vh.itemView.context)
                .load(imageUrl)
                .into(vh.posterView)
            vh.headerView.text = vh.itemView.context.getString(R.string.media_header_formatter,
                displayName,
                formatRelativeTime(msg.createdOn))
        } else {
            vh.openButton.visibility = View.GONE
            vh.posterView.visibility = View.GONE
            vh.headerView.text =  vh.itemView.context.getString(R.string.plain_text_header_formatter,
                displayName,
                formatRelativeTime(msg.createdOn))
        }

        setupCopyMenu(vh, msg)
    }
    /**
     * Formats the gap at minute resolution, so a message sent 90 seconds ago has a 90000 ms gap
     * and reads as one minute ago.
     */
    private fun formatRelativeTime(time: ZonedDateTime):CharSequence {
        val timeInMillis =
            time.toInstant().toEpochMilli()
        var nowInMillis = Instant.now().toEpochMilli()
        // Keep the reference time after the message time so future timestamps don't read as "in N minutes"
        if(timeInMillis >= nowInMillis)
            nowInMillis = timeInMillis + 1
        return DateUtils.getRelativeTimeSpanString(timeInMillis,
            nowInMillis,
            DateUtils.MINUTE_IN_MILLIS)
    }
    /**
     * Prefers the profile's avatarUrl and otherwise falls back to the first element's tmdbId; an
     * unknown sender gives null, and bindUserMessage then clears the avatar.
     */
    private fun findAvatarUrl(username:String) : String?{
        val profile = userProfiles[username]
        val avatarUrl = profile?.second?.avatarUrl
        return avatarUrl ?: profile?.first?.tmdbId
    }
    /**
     * An unknown sender yields an empty string; a known one yields its name, then the first
     * element's imdbId, then a dash.
     */
    private fun findUserName(username: String) : String{
        val profile = userProfiles[username]?:return ""
        val userProfile = profile.second
        return userProfile?.name?:profile.first?.imdbId?:"—"
    }
    /**
     * The casts rely on getItemViewType and onCreateViewHolder agreeing on codes: 0 pairs a
     * UserMessageViewHolder with a UserConversationMessage, and 6 to 10 pair a
     * SystemMessageViewHolder with the matching notice. Code -1 matches no branch, so its row is
     * left unbound.
     */
    fun bindItem(vh: BaseViewHolder, position: Int) {
        val item = items[position]
        when (vh.getViewType()) {
            0 -> bindUserMessage(vh as UserMessageViewHolder, item as UserConversationMessage)
            6 -> bindUserJoinedMessage(vh as SystemMessageViewHolder,
                item as SharedListUserJoinedConversationMessage)
            7 -> bindUserLeftMessage(vh as SystemMessageViewHolder,
                item as SharedListUserLeftConversationMessage)
            8 -> bindMovieAddedMessage(vh as SystemMessageViewHolder, item as SharedListMovieAddedConversationMessage)
            9 -> bindMovieRemovedMessage(vh as SystemMessageViewHolder,
                item as SharedListMovieRemovedConversationMessage)
            10 -> bindRenamedMessage(vh as SystemMessageViewHolder,
                item as SharedListRenamedConversationMessage)
        }
    }
    /**
     * Codes 6 to 10 and -1 all share the system layout; the code is stored in the holder for
     * bindItem.
     */
    override fun onCreateViewHolder(parentView: ViewGroup, viewType: Int): BaseViewHolder {
        val inflater = LayoutInflater.from(parentView.context)
        if (viewType == 0) {
            val parent = inflater.inflate(R.layout.user_content_wrapper, parentView, false)
            return UserMessageViewHolder(parent)
        }
        val parent = inflater.inflate(R.layout.system_content_wrapper, parentView, false)
        val vh = SystemMessageViewHolder(viewType, parent)
        // Without this movement method, the ClickableSpan in movie notices would not react to
        // taps.
        vh.messageView.movementMethod = LinkMovementMethod.getInstance()
        return vh
    }

    override fun getItemCount(): Int {
        return items.size
    }

    /**
     * Codes 1 to 5 are not used; a message of any other class gets -1.
     */
    override fun getItemViewType(position: Int): Int {
        val item = items[position]
        return when (item) {
            is UserConversationMessage -> 0
            is SharedListUserJoinedConversationMessage -> 6
            is SharedListUserLeftConversationMessage -> 7
            is SharedListMovieAddedConversationMessage -> 8
            is SharedListMovieRemovedConversationMessage -> 9
            is SharedListRenamedConversationMessage -> 10
            else -> -1
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        bindItem(holder as BaseViewHolder, position)
    }
}
