/*
 * Handles Firebase Cloud Messaging events for the app. A data message is routed by its "type"
 * entry to one SharedListNotifier call, and the service's message counter is passed along and then
 * advanced. On a token refresh, the new token is uploaded on an IO coroutine, but only when a
 * Firebase user is signed in. onCreate must run first because it sets the broadcast helper every
 * notifier receives.
 */
package greenbits.moviepal.net.messaging

import broadcast.LocalBroadcastHelper
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import app.firebase.FcmTokenStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import app.notify.SharedListNotifier

class MyFirebaseMessagingService : FirebaseMessagingService() {

    private lateinit var broadcastManager: LocalBroadcastHelper

    private val scope = CoroutineScope(Dispatchers.IO)
    /**
     * Per-instance count handed to each notifier: the first message gets 0 and the next 1. It
     * starts again at 0 in a new service instance.
     */
    private var messageCount: Int = 0

    override fun onCreate() {
        super.onCreate()
        broadcastManager = LocalBroadcastHelper.getInstance(this)
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        val data = remoteMessage.data
        val type = data["type"]
        // Messages without a "type" entry are dropped and do not advance the counter.
        if (type != null) {
            dispatchMessage(type, data)
        }
    }

    override fun onNewToken(token: String) {
        // Null is stored before anything else. When no user is signed in, nothing further happens
        // here.
        FcmTokenStore.saveToken(this, null)
        val user = FirebaseAuth.getInstance().currentUser
        if (user != null) {
            scope.launch {
                FcmTokenStore.sendToken(this@MyFirebaseMessagingService, user.uid, token)
            }
        }
    }

    private fun dispatchMessage(type: String, data: Map<String, String>) {
        val notifier = SharedListNotifier(this, messageCount, broadcastManager)
        when (MessageType.fromWireName(type)) {
            MessageType.CONVERSATION_MESSAGE_RECEIVED -> notifier.notifyConversationMessage(data)
            MessageType.SHARED_LIST_RENAMED -> notifier.notifyListRenamed(data)
            MessageType.SHARED_LIST_USER_JOINED -> notifier.notifyMemberJoined(data)
            MessageType.SHARED_LIST_USER_LEFT -> notifier.notifyMemberLeft(data)
            MessageType.SHARED_LIST_ITEM_ADDED -> notifier.notifyItemAdded(data)
            MessageType.SHARED_LIST_ITEM_REMOVED -> notifier.notifyItemRemoved(data)
            null -> { /* unknown message type — ignore */
            }
        }
        // Advances even for unrecognised types, so every typed message uses up one count.
        messageCount++
    }
}
