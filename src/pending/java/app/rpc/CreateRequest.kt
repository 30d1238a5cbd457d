/*
 * Parcelable request carrying a Bundle, with parcel writing delegated to CreateRequestCreator.
 */
package app.rpc

import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import l3.a_2

class CreateRequest(
    requestBundle: Bundle
) : a_2()
{
    val bundle = requestBundle

    override fun writeToParcel(dest: Parcel, flags: Int)
    {
        CreateRequestCreator.writeToParcel(this, dest, flags)
    }

    companion object
    {
        // Android finds a Parcelable's static CREATOR field, and JvmField exposes it as a plain
        // static field.
        @JvmField val CREATOR: Parcelable.Creator<CreateRequest> = CreateRequestCreator()
    }
}
