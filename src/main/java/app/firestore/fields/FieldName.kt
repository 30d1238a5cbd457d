/*
 * Gives each shared-list field its stored name; toString returns the key, so an entry works
 * directly in string templates and document paths.
 */
package app.firestore.fields

/**
 * Field names of the shared-list documents in "selvaLor"; ITEMS is the name of their subcollection.
 */
enum class FieldName(val key: String) {
    NAME("name"),
    CREATED_ON("createdOn"),
    CONVERSATION_ID("conversationId"),
    MEMBERS("members"),
    ADMINS("admins"),
    ITEMS("items");

    val value: String get() = key

    override fun toString(): String = key
}
