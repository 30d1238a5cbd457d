// Stand-in for AndroidX core's NotificationCompat and NotificationManagerCompat (not served here):
// builds and posts notifications through the framework on the given channel.
package androidx.core.app

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context

object NotificationCompat {
    const val PRIORITY_DEFAULT = 0
    const val PRIORITY_HIGH = 1
    const val DEFAULT_SOUND = Notification.DEFAULT_SOUND

    class BigTextStyle {
        internal val style = Notification.BigTextStyle()

        fun setBigContentTitle(title: CharSequence?): BigTextStyle = apply { style.setBigContentTitle(title) }
        fun bigText(text: CharSequence?): BigTextStyle = apply { style.bigText(text) }
    }

    class Builder(context: Context, channelId: String) {
        private val builder = Notification.Builder(context, channelId)

        fun setSmallIcon(icon: Int): Builder = apply { builder.setSmallIcon(icon) }
        @Suppress("DEPRECATION")
        fun setPriority(priority: Int): Builder = apply { builder.setPriority(priority) }
        fun setStyle(style: BigTextStyle): Builder = apply { builder.setStyle(style.style) }
        fun setContentIntent(intent: PendingIntent?): Builder = apply { builder.setContentIntent(intent) }
        fun setAutoCancel(autoCancel: Boolean): Builder = apply { builder.setAutoCancel(autoCancel) }
        @Suppress("DEPRECATION")
        fun setDefaults(defaults: Int): Builder = apply { builder.setDefaults(defaults) }
        fun setContentTitle(title: CharSequence?): Builder = apply { builder.setContentTitle(title) }
        fun setContentText(text: CharSequence?): Builder = apply { builder.setContentText(text) }
        fun setNumber(number: Int): Builder = apply { builder.setNumber(number) }
        fun build(): Notification = builder.build()
    }
}

class NotificationManagerCompat private constructor(context: Context) {
    private val manager = context.getSystemService(NotificationManager::class.java)

    fun notify(id: Int, notification: Notification) = manager.notify(id, notification)

    fun notify(tag: String?, id: Int, notification: Notification) = manager.notify(tag, id, notification)

    companion object {
        @JvmStatic
        fun from(context: Context): NotificationManagerCompat = NotificationManagerCompat(context)
    }
}
