/*
 * Message recording that a user joined a shared list; it carries only the common fields.
 */
package app.conversation

import java.time.ZonedDateTime

data class SharedListUserJoinedConversationMessage(

    override val id: String,

    override val sender: String,

    override val createdOn: ZonedDateTime
) : ConversationMessage
