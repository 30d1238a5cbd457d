/*
 * Turns conversation message documents read from Firestore into ConversationMessage objects. parse
 * checks that the snapshot exists, parseByType reads the type field and dispatches to one private
 * builder per MessageType, and each builder reads the shared sender and createdOn fields before
 * the fields its kind needs. A null result means the document is absent, its type or parent type
 * is unknown, or createdOn is missing; a missing required string or number field instead throws
 * from its cast.
 */
package app.conversation

import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentSnapshot
import app.lorlavo.support.toZonedDateTime
import movies.id.ItemRef

open class MessageParser() {
    /**
     * Open, so a subclass can replace parsing; returns null for a snapshot whose document does not
     * exist instead of reading its fields.
     */
    open fun parse(snapshot: DocumentSnapshot): ConversationMessage? {
        if (snapshot.exists()) {
            return parseByType(snapshot)
        } else {
            return null
        }
    }

    private fun parseByType(doc: DocumentSnapshot): ConversationMessage? {
        // The cast has no null check, so a document without a type field throws here rather than
        // yielding null.
        val typeStr = doc.get(ConversationField.TYPE.value) as String
        // fromValue returns null for any string not listed in MessageType, which falls to the else
        // branch, so such a document becomes a null message rather than an error.
        return when (MessageType.fromValue(typeStr)) {
            MessageType.USER_MESSAGE -> parseUserMessage(doc)
            MessageType.SHARED_LIST_RENAMED -> parseListRenamed(doc)
            MessageType.SHARED_LIST_USER_JOINED -> parseUserJoined(doc)
            MessageType.SHARED_LIST_USER_LEFT -> parseUserLeft(doc)
            MessageType.SHARED_LIST_ITEM_ADDED -> parseItemAdded(doc)
            MessageType.SHARED_LIST_ITEM_REMOVED -> parseItemRemoved(doc)
            else -> null
        }
    }

    private fun parseItemAdded(snapshot: DocumentSnapshot): ConversationMessage? {
        val messageId = snapshot.id
        val sender = snapshot.get(ConversationField.SENDER.value) as String
        // A missing or null createdOn returns null for the whole message before the type-specific
        // fields are read; the same guard opens every builder below.
        val createdOn = snapshot.get(ConversationField.CREATED_ON.value) as Timestamp?
                ?: return null
        val createdOnTime = createdOn.toZonedDateTime()
        // Firestore hands back whole numbers as Long; toInt keeps only the low 32 bits, so an id
        // of 4294967297 would become 1.
        val traktIdLong = snapshot.get(ConversationField.SharedListItemField.TRAKT_ID.value) as Long
        val traktId = traktIdLong.toInt()
        val ref = ItemRef(traktId)
        return SharedListMovieAddedConversationMessage(messageId, sender, createdOnTime, ref)
    }
    /**
     * Reads exactly the same fields as parseItemAdded and differs only in the message class it
     * builds.
     */
    private fun parseItemRemoved(snapshot: DocumentSnapshot): ConversationMessage? {
        val messageId = snapshot.id
        val sender = snapshot.get(ConversationField.SENDER.value) as String
        val createdOn = snapshot.get(ConversationField.CREATED_ON.value) as Timestamp?
                ?: return null
        val createdOnTime = createdOn.toZonedDateTime()
        val traktIdLong = snapshot.get(ConversationField.SharedListItemField.TRAKT_ID.value) as Long
        val traktId = traktIdLong.toInt()
        val ref = ItemRef(traktId)
        return SharedListMovieRemovedConversationMessage(messageId, sender, createdOnTime, ref)
    }

    private fun parseListRenamed(snapshot: DocumentSnapshot): ConversationMessage? {
        val messageId = snapshot.id
        val sender = snapshot.get(ConversationField.SENDER.value) as String
        val createdOn = snapshot.get(ConversationField.CREATED_ON.value) as Timestamp?
                ?: return null
        val createdOnTime = createdOn.toZonedDateTime()
        // Both names are required strings; a missing one throws from the cast.
        val oldName = snapshot.get(ConversationField.RenameField.OLD_NAME.value) as String
        val newName = snapshot.get(ConversationField.RenameField.NEW_NAME.value) as String
        return SharedListRenamedConversationMessage(messageId, sender, createdOnTime, oldName, newName)
    }

    private fun parseUserJoined(snapshot: DocumentSnapshot): ConversationMessage? {
        val messageId = snapshot.id
        val sender = snapshot.get(ConversationField.SENDER.value) as String
        val createdOn = snapshot.get(ConversationField.CREATED_ON.value) as Timestamp?
                ?: return null
        val createdOnTime = createdOn.toZonedDateTime()

        // Join and leave events carry nothing beyond id, sender and time.
        return SharedListUserJoinedConversationMessage(messageId, sender, createdOnTime)
    }

    private fun parseUserLeft(snapshot: DocumentSnapshot): ConversationMessage? {
        val messageId = snapshot.id
        val sender = snapshot.get(ConversationField.SENDER.value) as String
        val createdOn = snapshot.get(ConversationField.CREATED_ON.value) as Timestamp?
                ?: return null
        val createdOnTime = createdOn.toZonedDateTime()

        return SharedListUserLeftConversationMessage(messageId, sender, createdOnTime)
    }

    private fun parseUserMessage(snapshot: DocumentSnapshot): ConversationMessage? {
        val messageId = snapshot.id
        val sender = snapshot.get(ConversationField.SENDER.value) as String
        val createdOn = snapshot.get(ConversationField.CREATED_ON.value) as Timestamp?
                ?: return null
        val createdOnTime = createdOn.toZonedDateTime()
        val parentTypeStr =
                snapshot.get(ConversationField.ItemField.PARENT_TYPE.value) as String
        // An unknown parentType value makes the message null, while an absent field throws from
        // the cast above.
        val parentType = ParentType.fromValue(parentTypeStr)
                ?: return null
        val parentId = snapshot.get(ConversationField.ItemField.PARENT_ID.value) as String
        // Item type and id are optional: a null itemTypeStr matches no ItemType entry and gives
        // null, and a missing ITEM_ID leaves itemRef null.
        val itemTypeStr = snapshot.get(ConversationField.ItemField.ITEM_TYPE.value) as String?
        val itemRef = (snapshot.get(ConversationField.ItemField.ITEM_ID.value) as Long?)?.let { ItemRef(it.toInt()) }
        val itemType = ItemType.fromValue(itemTypeStr)
        // The text field is required; absent text throws instead of producing a message.
        val text = snapshot.get(ConversationField.ItemField.TEXT.value) as String
        return UserConversationMessage(
                messageId,
                sender,
                createdOnTime,
                parentType,
                parentId,
                itemType,
                itemRef,
                text
        )
    }
}
