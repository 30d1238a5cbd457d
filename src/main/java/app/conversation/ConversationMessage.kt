/*
 * The fields that every kind of conversation message has in common.
 */
package app.conversation

import java.time.ZonedDateTime

/**
 * One message of a conversation, as MessageParser reads it from its document.
 */
interface ConversationMessage {
    val id: String
    val sender: String
    val createdOn: ZonedDateTime
}
