/*
 * Message recording that an item was added to a shared list, carrying its reference.
 */
package app.conversation

import java.time.ZonedDateTime
import movies.id.ItemRef

data class SharedListMovieAddedConversationMessage(

    override val id: String,

    override val sender: String,

    override val createdOn: ZonedDateTime,

    val movieId: ItemRef
) : ConversationMessage
