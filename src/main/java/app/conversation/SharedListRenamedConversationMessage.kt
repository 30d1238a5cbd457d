/*
 * Message recording a shared list rename, keeping both the previous and the new name.
 */
package app.conversation

import java.time.ZonedDateTime

data class SharedListRenamedConversationMessage(

    override val id: String,

    override val sender: String,

    override val createdOn: ZonedDateTime,

    val oldName: String,

    val newName: String
) : ConversationMessage
