/*
 * Parcelable wrapper around one PendingIntent; writing is delegated to PendingIntentReplyCreator,
 * and reading goes through the static CREATOR field.
 */
package app.action

import android.app.PendingIntent
import android.os.Parcel
import android.os.Parcelable

class PendingIntentReply(val pendingIntent: PendingIntent) : l3.a_2() {

    override fun writeToParcel(dest: Parcel, flags: Int) {
        PendingIntentReplyCreator.write(this, dest, flags)
    }


    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<PendingIntentReply> = PendingIntentReplyCreator()
    }
}
