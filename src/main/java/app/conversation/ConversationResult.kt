/*
 * Outcome of a mute or unmute call; Error carries the exception.
 */
package app.conversation

sealed class ConversationResult {
    data object Success : ConversationResult()
    data object UserNotAuthenticated : ConversationResult()
    class Error(val error: Exception) : ConversationResult()
}
