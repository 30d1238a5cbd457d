/*
 * Parcelable action carrying one enabled flag; writeToParcel delegates to ToggleActionCreator, and
 * CREATOR is a static field.
 */
package app.action

import android.os.Parcel
import android.os.Parcelable

class ToggleAction(val enabled: Boolean) : l3.a_2() {
    override fun writeToParcel(dest: Parcel, flags: Int) {
        ToggleActionCreator.write(this, dest, flags)
    }


    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<ToggleAction> = ToggleActionCreator()
    }
}
