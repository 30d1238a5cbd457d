/*
 * Message recording that an item was removed from a shared list, carrying its reference.
 */
package app.conversation

import java.time.ZonedDateTime
import movies.id.ItemRef

data class SharedListMovieRemovedConversationMessage(

    override val id: String,

    override val sender: String,

    override val createdOn: ZonedDateTime,

    val movieId: ItemRef
) : ConversationMessage
