/*
 * Builds NetworkRequests from plain capability and transport arrays and exposes the request's
 * has-checks used by the compatibility readers. createCompat wraps the built request in
 * NetworkRequestCompat.
 */
package app.ixvorio

import android.net.NetworkRequest
import android.net.NetworkRequest.Builder
import app.logging.AppLog

object NetworkRequestFactory {
    fun createCompat(capabilities: IntArray, transports: IntArray): NetworkRequestCompat {
        return NetworkRequestCompat(buildRequest(capabilities, transports))
    }

    @JvmStatic
    fun buildRequest(capabilities: IntArray, transports: IntArray): NetworkRequest {
        val requestBuilder = Builder()
        // A capability the builder rejects with IllegalArgumentException is logged and skipped, so
        // the request is still built with the rest.
        for (capability in capabilities) {
            try {
                requestBuilder.addCapability(capability)
            } catch (ex: IllegalArgumentException) {
                AppLog.instance().error(NetworkRequestCompat.tag, "Ignoring adding capability '$capability'", ex)
            }

        }
        // Transports get no such guard; an exception from addTransportType reaches the caller and
        // no request is built.
        for (transportType in transports) {
            requestBuilder.addTransportType(transportType)
        }
        return requestBuilder.build()
    }

    fun hasTransport(request: NetworkRequest, transportType: Int) = request.hasTransport(transportType)
    fun hasCapability(request: NetworkRequest, networkCapability: Int) = request.hasCapability(networkCapability)
}
