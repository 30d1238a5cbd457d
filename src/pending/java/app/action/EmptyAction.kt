/*
 * Parcelable action with no fields; writeToParcel delegates to EmptyActionCreator, and CREATOR is
 * a static field.
 */
package app.action

import android.os.Parcel
import android.os.Parcelable

class EmptyAction(
) : l3.a_2() {
    override fun writeToParcel(dest: Parcel, flags: Int) {
        EmptyActionCreator.write(this, dest, flags)
    }


    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<EmptyAction> = EmptyActionCreator()
    }
}
