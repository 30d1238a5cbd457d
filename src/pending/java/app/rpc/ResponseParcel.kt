/*
 * Parcelable response carrying a Bundle, with serialization delegated to ResponseParcelCreator.
 */
package app.rpc

import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import l3.a_2

class ResponseParcel(
    responseBundle: Bundle
) : a_2()
{
    val bundle = responseBundle

    override fun writeToParcel(dest: Parcel, flags: Int)
    {
        ResponseParcelCreator.writeToParcel(this, dest, flags)
    }

    companion object
    {
        // JvmField turns CREATOR into the plain static field that Android's Parcelable lookup
        // expects.
        @JvmField val CREATOR: Parcelable.Creator<ResponseParcel> = ResponseParcelCreator()
    }
}
