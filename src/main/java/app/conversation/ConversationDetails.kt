/*
 * Conversation data whose isNotMuted reports true unless the user appears in the muted set.
 */
package app.conversation

class ConversationDetails(private val id: String, private val members: Set<String>, private val muteNotificationsForUsers: Set<String>) {
    fun isNotMuted(userId: String): Boolean {
        return !muteNotificationsForUsers.contains(userId)
    }
}
