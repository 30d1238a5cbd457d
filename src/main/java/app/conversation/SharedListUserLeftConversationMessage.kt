/*
 * Conversation message with only an id, a sender and a creation time.
 */
package app.conversation

import java.time.ZonedDateTime

data class SharedListUserLeftConversationMessage(
  override val id: String,
  override val sender: String,
  override val createdOn: ZonedDateTime
) : ConversationMessage
