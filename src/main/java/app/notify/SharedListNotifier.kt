/*
 * Turns shared-list push payloads, given as string-keyed maps, into Android notifications on the
 * shared-lists channel, each of which opens a matching screen when tapped. Every public method
 * reads its fields from the map and builds a NotificationCompat notification whose collapsed view
 * and expanded BigTextStyle view show the same title and text. It attaches a PendingIntent from
 * one of the two private builders and posts the result under the constructor's notificationId.
 * Only conversation messages first offer the event to a local broadcast and are posted with the
 * conversation id as tag; the other events post untagged.
 */
package app.notify

import android.app.PendingIntent
import android.app.TaskStackBuilder
import android.content.Context
import android.content.Intent

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

import maps.EmptyMaps

import app.conversation.ParentType

import greenbits.moviepal.R
import greenbits.moviepal.feature.conversations.view.ConversationActivity
import greenbits.moviepal.feature.selvalor.sharedlist.view.SharedListActivity

import broadcast.LocalBroadcastHelper

/**
 * One instance posts every notification under the single notificationId it is given, and
 * broadcastManager is used only by the conversation path.
 */
class SharedListNotifier(
    private val context: Context,
    private val notificationId: Int,
    private val broadcastManager: LocalBroadcastHelper
) {
    /**
     * Builds a back stack whose top is ConversationActivity, carrying the conversation id, parent
     * type and parent id extras. When a parent screen is known, Back from the opened conversation
     * leads to that screen.
     */
    private fun buildConversationIntent(
        context: Context,
        conversationId: String,
        parentType: String,
        parentId: String
    ): PendingIntent {
        val stackBuilder = TaskStackBuilder.create(context)
        // When fromValue yields null, nothing goes below the conversation, so the stack holds the
        // conversation alone.
        when (ParentType.fromValue(parentType)) {
            // For a shared-list parent the list screen is pushed first, below the conversation,
            // with parentId passed as its shared_list_id.
            ParentType.SHARED_LIST -> stackBuilder.addNextIntent(
                Intent(context, SharedListActivity::class.java).putExtra("shared_list_id", parentId)
            )
            null -> {}
        }
        // Added last, so it is the activity shown on tap; the raw parentType string is forwarded
        // unchanged rather than the parsed enum.
        stackBuilder.addNextIntent(
            Intent(context, ConversationActivity::class.java)
                .putExtra("conversation_id", conversationId)
                .putExtra("parent_type", parentType)
                .putExtra("parent_id", parentId)
        )
        // The request code comes from the conversation id, so each conversation gets its own
        // PendingIntent. FLAG_ONE_SHOT means the PendingIntent can fire only once.
        return stackBuilder.getPendingIntent(conversationId.hashCode(), PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_UPDATE_CURRENT)
    }

    /**
     * Opens SharedListActivity for the given id on top of the parent activities declared for it,
     * through addNextIntentWithParentStack; every event except conversation messages uses it.
     */
    private fun buildSharedListIntent(context: Context, sharedListId: String): PendingIntent {
        val intent = Intent(context, SharedListActivity::class.java).apply {
            putExtra("shared_list_id", sharedListId)
        }
        val stackBuilder = TaskStackBuilder.create(context)
        stackBuilder.addNextIntentWithParentStack(intent)
        // FLAG_UPDATE_CURRENT makes an already existing matching PendingIntent take on this
        // intent's extras instead of keeping its old ones.
        return stackBuilder.getPendingIntent(0, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
    }

    /** Posts a notification for an incoming conversation message unless a receiver handled the conversation's local broadcast. */
    fun notifyConversationMessage(data: Map<String, Any?>) {
        // Each required field is cast with as String, so a null or non-string value throws here,
        // before anything is broadcast or posted; only senderName is read as nullable.
        val conversationId = EmptyMaps.getValue(data, "conversationId") as String
        val parentType = EmptyMaps.getValue(data, "parentType") as String
        val parentId = EmptyMaps.getValue(data, "parentId") as String
        val senderName = data["senderName"] as String?
        var body = EmptyMaps.getValue(data, "text") as String

        // The action is per conversation, e.g. id abc gives conversation_abc, so only a receiver
        // registered for that conversation can claim it; a true result ends the method with
        // nothing posted.
        if (broadcastManager.sendBroadcast(Intent("conversation_${conversationId}"))) return

        // The style is attached to the builder before it is filled in below; build() reads it at
        // the end, so the later setBigContentTitle and bigText calls still show up.
        val bigTextStyle = NotificationCompat.BigTextStyle()
        val builder = NotificationCompat.Builder(context, context.getString(R.string.channel_shared_lists))
            .setSmallIcon(R.drawable.ic_premium_notification_app_icon)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setStyle(bigTextStyle)
            .setContentIntent(buildConversationIntent(context = context, conversationId = conversationId, parentType = parentType, parentId = parentId))
            .setAutoCancel(true)
            .setDefaults(NotificationCompat.DEFAULT_SOUND)

        // For a shared-list conversation the list name becomes the title and the sender moves into
        // the body, e.g. list Weekend, sender Ann and text Hi give title Weekend and body Ann: Hi.
        // Any other parent uses the sender as title, or an empty title when no sender is given.
        val title = if (parentType == ParentType.SHARED_LIST.value) {
            val listName = EmptyMaps.getValue(data, "sharedListName") as String
            body = "$senderName: $body"
            listName
        } else {
            senderName.orEmpty()
        }

        builder.setContentTitle(title)
        bigTextStyle.setBigContentTitle(title)
        builder.setContentText(body)
        bigTextStyle.bigText(body)

        val notification = builder.build()
        val postNotificationManager = NotificationManagerCompat.from(context)
        // Tagging with conversationId keeps one entry per conversation under the shared id: a new
        // message replaces that conversation's notification but leaves other conversations'
        // notifications in place.
        postNotificationManager.notify(conversationId, notificationId, notification)
    }

    /**
     * Announces an item added to a shared list. The title is formatted with the list name and the
     * text with the person and item title, each formatted twice so the collapsed and expanded
     * views match.
     */
    fun notifyItemAdded(data: Map<String, Any?>) {
        val sharedListId = EmptyMaps.getValue(data, "sharedListId") as String
        val sharedListName = EmptyMaps.getValue(data, "sharedListName") as String
        val personName = EmptyMaps.getValue(data, "personName") as String
        val itemTitle = EmptyMaps.getValue(data, "itemTitle") as String

        val notification = NotificationCompat.Builder(context, context.getString(R.string.channel_shared_lists))
            .setSmallIcon(R.drawable.ic_premium_notification_app_icon)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setContentTitle(context.getString(R.string.notification_shared_list_item_added_title, sharedListName))
            .setContentText(context.getString(R.string.notification_shared_list_item_added_text, personName, itemTitle))
            .setStyle(
                NotificationCompat.BigTextStyle()
                    .setBigContentTitle(context.getString(R.string.notification_shared_list_item_added_title, sharedListName))
                    .bigText(context.getString(R.string.notification_shared_list_item_added_text, personName, itemTitle))
            )
            .setContentIntent(buildSharedListIntent(context, sharedListId))
            .setAutoCancel(true)
            .build()

        val nm = NotificationManagerCompat.from(context)
        // Posted without a tag, so it replaces any earlier untagged notification with this id,
        // including those posted by the other list events here.
        nm.notify(notificationId, notification)
    }

    /**
     * Follows notifyItemAdded with the removed-item strings, reading the same four fields and
     * opening the same list screen.
     */
    fun notifyItemRemoved(data: Map<String, Any?>) {
        val sharedListId = EmptyMaps.getValue(data, "sharedListId") as String
        val sharedListName = EmptyMaps.getValue(data, "sharedListName") as String
        val personName = EmptyMaps.getValue(data, "personName") as String
        val itemTitle = EmptyMaps.getValue(data, "itemTitle") as String

        val notification = NotificationCompat.Builder(context, context.getString(R.string.channel_shared_lists))
            .setSmallIcon(R.drawable.ic_premium_notification_app_icon)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setContentTitle(context.getString(R.string.notification_shared_list_item_removed_title, sharedListName))
            .setContentText(context.getString(R.string.notification_shared_list_item_removed_text, personName, itemTitle))
            .setStyle(
                NotificationCompat.BigTextStyle()
                    .setBigContentTitle(context.getString(R.string.notification_shared_list_item_removed_title, sharedListName))
                    .bigText(context.getString(R.string.notification_shared_list_item_removed_text, personName, itemTitle))
            )
            .setContentIntent(buildSharedListIntent(context, sharedListId))
            .setAutoCancel(true)
            .build()

        val nm = NotificationManagerCompat.from(context)
        nm.notify(notificationId, notification)
    }

    /**
     * The title names the person who renamed the list. The body is built in code rather than from
     * a string resource, e.g. Weekend and Weekend picks give Weekend → Weekend picks.
     */
    fun notifyListRenamed(data: Map<String, Any?>) {
        val sharedListId = EmptyMaps.getValue(data, "sharedListId") as String
        val oldName = EmptyMaps.getValue(data, "oldName") as String
        val newName = EmptyMaps.getValue(data, "newName") as String
        val personName = EmptyMaps.getValue(data, "personName") as String

        val notification = NotificationCompat.Builder(context, context.getString(R.string.channel_shared_lists))
            .setSmallIcon(R.drawable.ic_premium_notification_app_icon)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setContentTitle(context.getString(R.string.notification_shared_list_renamed_title, personName))
            .setContentText("$oldName → $newName")
            .setStyle(
                NotificationCompat.BigTextStyle()
                    .setBigContentTitle(context.getString(R.string.notification_shared_list_renamed_title, personName))
                    .bigText("$oldName → $newName")
            )
            .setContentIntent(buildSharedListIntent(context, sharedListId))
            .setAutoCancel(true)
            .build()

        val nm = NotificationManagerCompat.from(context)
        nm.notify(notificationId, notification)
    }

    /**
     * Announces a member joining; only the list id, list name and person name are read, so the
     * payload needs no item fields.
     */
    fun notifyMemberJoined(data: Map<String, Any?>) {
        val sharedListId = EmptyMaps.getValue(data, "sharedListId") as String
        val sharedListName = EmptyMaps.getValue(data, "sharedListName") as String
        val personName = EmptyMaps.getValue(data, "personName") as String

        val notification = NotificationCompat.Builder(context, context.getString(R.string.channel_shared_lists))
            .setSmallIcon(R.drawable.ic_premium_notification_app_icon)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setContentTitle(context.getString(R.string.notification_shared_list_member_joined_title, sharedListName))
            .setContentText(context.getString(R.string.notification_shared_list_member_joined_text, personName))
            .setStyle(
                NotificationCompat.BigTextStyle()
                    .setBigContentTitle(context.getString(R.string.notification_shared_list_member_joined_title, sharedListName))
                    .bigText(context.getString(R.string.notification_shared_list_member_joined_text, personName))
            )
            .setContentIntent(buildSharedListIntent(context, sharedListId))
            .setAutoCancel(true)
            .build()

        val nm = NotificationManagerCompat.from(context)
        nm.notify(notificationId, notification)
    }

    /**
     * Same shape as notifyMemberJoined, using the member-left strings.
     */
    fun notifyMemberLeft(data: Map<String, Any?>) {
        val sharedListId = EmptyMaps.getValue(data, "sharedListId") as String
        val sharedListName = EmptyMaps.getValue(data, "sharedListName") as String
        val personName = EmptyMaps.getValue(data, "personName") as String

        val notification = NotificationCompat.Builder(context, context.getString(R.string.channel_shared_lists))
            .setSmallIcon(R.drawable.ic_premium_notification_app_icon)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setContentTitle(context.getString(R.string.notification_shared_list_member_left_title, sharedListName))
            .setContentText(context.getString(R.string.notification_shared_list_member_left_text, personName))
            .setStyle(
                NotificationCompat.BigTextStyle()
                    .setBigContentTitle(context.getString(R.string.notification_shared_list_member_left_title, sharedListName))
                    .bigText(context.getString(R.string.notification_shared_list_member_left_text, personName))
            )
            .setContentIntent(buildSharedListIntent(context, sharedListId))
            .setAutoCancel(true)
            .build()

        val nm = NotificationManagerCompat.from(context)
        nm.notify(notificationId, notification)
    }
}
