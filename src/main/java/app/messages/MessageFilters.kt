/*
 * Builds ConversationMessageFilter values: a shared default on the message type field, and new
 * filters on item type or item id. JvmName exposes these as static MessageFilters methods to Java.
 */
@file:JvmName("MessageFilters")

package app.messages

import app.conversation.ConversationField
import app.conversation.ItemType
import app.conversation.MessageType
import movies.id.ItemRef

/**
 * Built once when the file loads, so the getter returns the same instance every time.
 */
private val defaultFilter = ConversationMessageFilter(ConversationField.TYPE.value, MessageType.USER_MESSAGE.value)
val defaultConversationMessageFilter: ConversationMessageFilter
    get() = defaultFilter

fun forItemType(itemType: ItemType): ConversationMessageFilter
    = ConversationMessageFilter(ConversationField.ItemField.ITEM_TYPE.value, itemType.value)

fun forMovieId(movieId: ItemRef): ConversationMessageFilter
    = ConversationMessageFilter(ConversationField.ItemField.ITEM_ID.value, movieId.id.toLong())
