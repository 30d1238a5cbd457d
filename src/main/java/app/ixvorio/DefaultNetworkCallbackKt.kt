/*
 * Registers a callback for the system default network by forwarding to
 * registerDefaultNetworkCallback.
 */
package app.ixvorio

import android.net.ConnectivityManager
import android.net.ConnectivityManager.NetworkCallback

fun ConnectivityManager.registerDefaultCallback(networkCallback: NetworkCallback) = registerDefaultNetworkCallback(networkCallback)
