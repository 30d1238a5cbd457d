/*
 * Names the fields of stored conversation and message documents. Fields that every conversation or
 * message carries live in the outer enum, and each nested enum holds the extra fields of one kind
 * of message. Each entry's key is the exact field name written to and read from a document, so
 * changing a key changes which stored field is used.
 */
package app.conversation

/**
 * Field names of the documents in "conversations" and "conversationMessages".
 */
enum class ConversationField(val key: String) {
    TYPE("type"),
    SENDER("sender"),
    CREATED_ON("createdOn"),
    CONVERSATION_ID("conversationId"),
    MEMBERS("members"),
    NOTIFICATION_PREFERENCES("notificationPreferences");

    /**
     * value and toString both return key, so an outer entry can stand in a string template in
     * place of its field name.
     */
    val value: String get() = key

    override fun toString(): String = key

    /** The fields of a message that a user wrote. */
    enum class ItemField(val key: String) {
        PARENT_TYPE("parentType"),
        PARENT_ID("parentId"),
        ITEM_TYPE("itemType"),
        ITEM_ID("itemId"),
        TEXT("text");

        /**
         * Unlike the outer enum, the nested enums do not override toString, so in a string
         * template they give the constant name, such as ITEM_TYPE, rather than the key; use value
         * instead.
         */
        val value: String get() = key
    }

    /** The fields of a message that tells of an item added to or removed from a shared list. */
    enum class SharedListItemField(val key: String) {
        SHARED_LIST_ID("sharedListId"),
        SHARED_LIST_NAME("sharedListName"),
        /**
         * Same key as ItemField.ITEM_TYPE, so both kinds of message store the item's kind under
         * one field name.
         */
        ITEM_TYPE("itemType"),
        TRAKT_ID("traktId"),
        ITEM_TITLE("itemTitle");

        val value: String get() = key
    }

    /** The fields of a message that tells of a shared list renamed. */
    enum class RenameField(val key: String) {
        SHARED_LIST_ID("sharedListId"),
        OLD_NAME("oldName"),
        NEW_NAME("newName");

        val value: String get() = key
    }

    /** The field of a message that tells of a user who joined or left a shared list. */
    enum class JoinField(val key: String) {
        SHARED_LIST_ID("sharedListId");

        val value: String get() = key
    }
}
