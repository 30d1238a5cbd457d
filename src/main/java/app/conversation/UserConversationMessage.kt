/*
 * Conversation message holding text, a parent reference and an optional item reference.
 */
package app.conversation

import java.time.ZonedDateTime
import movies.id.ItemRef

data class UserConversationMessage(
  override val id: String,
  override val sender: String,
  override val createdOn: ZonedDateTime,
  val parentType: ParentType,
  val parentId: String,
  val itemType: ItemType?,
  val itemId: ItemRef?,
  val text: String
) : ConversationMessage {
  /**
   * It is declared in the body, so equals, hashCode and copy ignore it.
   */
  private val messageType: MessageType = MessageType.USER_MESSAGE
}
