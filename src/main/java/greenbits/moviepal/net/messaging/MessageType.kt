/*
 * Maps each push message type to the string it carries in the message payload.
 */
package greenbits.moviepal.net.messaging

enum class MessageType(val wireName: String) {
    CONVERSATION_MESSAGE_RECEIVED("conversation_message_received"),
    SHARED_LIST_RENAMED("shared_list_renamed"),
    SHARED_LIST_USER_JOINED("shared_list_user_joined"),
    SHARED_LIST_USER_LEFT("shared_list_user_left"),
    SHARED_LIST_ITEM_ADDED("shared_list_item_added"),
    SHARED_LIST_ITEM_REMOVED("shared_list_item_removed"),
    ;

    companion object {
        /**
         * Exact, case-sensitive linear search over the values; any unknown string gives null
         * instead of throwing.
         */
        fun fromWireName(str: String): MessageType? {
            return values().find { it.wireName == str }
        }
    }
}
