/*
 * Calls the NetworkRequest getters for transport types and capabilities, which exist from Android
 * S on.
 */
package app.ixvorio

import android.net.NetworkRequest
import android.os.Build.VERSION_CODES
import androidx.annotation.RequiresApi

@RequiresApi(VERSION_CODES.S)
internal object NetworkRequestReader {
    fun getTransportTypes(request: NetworkRequest): IntArray = request.transportTypes
    fun getCapabilities(request: NetworkRequest): IntArray = request.capabilities
}
