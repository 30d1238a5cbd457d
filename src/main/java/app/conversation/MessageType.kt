/*
 * Lists the stored message type strings that MessageParser dispatches on; toString yields the
 * stored string.
 */
package app.conversation

enum class MessageType(val value: String) {
    USER_MESSAGE("user_message"),
    SHARED_LIST_RENAMED("shared_list_renamed"),
    SHARED_LIST_USER_JOINED("shared_list_user_joined"),
    SHARED_LIST_USER_LEFT("shared_list_user_left"),
    SHARED_LIST_ITEM_ADDED("shared_list_item_added"),
    SHARED_LIST_ITEM_REMOVED("shared_list_item_removed");

    override fun toString(): String {
        return value
    }

    companion object {
        /**
         * Linear search over the entries; an unmatched string gives null, which the parser turns
         * into a null message.
         */
        fun fromValue(str: String): MessageType? {
            return values().firstOrNull { it.value == str }
        }
    }
}
