/*
 * Parcelable action with no fields; writeToParcel delegates to DismissActionCreator, and CREATOR
 * is a static field.
 */
package app.action

import android.os.Parcel
import android.os.Parcelable

class DismissAction(
) : l3.a_2() {
    override fun writeToParcel(dest: Parcel, flags: Int) {
        DismissActionCreator.write(this, dest, flags)
    }


    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<DismissAction> = DismissActionCreator()
    }
}
