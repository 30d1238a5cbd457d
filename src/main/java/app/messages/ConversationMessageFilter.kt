/*
 * Serializable pairing of a conversation field name with a nullable value to filter on.
 */
package app.messages

import java.io.Serializable

data class ConversationMessageFilter(
    val field: String,
    val value: Serializable?) : Serializable
