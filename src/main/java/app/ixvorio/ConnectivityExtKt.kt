/*
 * Extension functions that forward to ConnectivityManager and NetworkCapabilities members; Kotlin
 * resolves each body's call to the platform member, not back to the extension.
 */
package app.ixvorio

import android.net.ConnectivityManager
import android.net.ConnectivityManager.NetworkCallback
import android.net.Network
import android.net.NetworkCapabilities

fun ConnectivityManager.getNetworkCapabilities(network: Network?) = getNetworkCapabilities(network)
fun NetworkCapabilities.hasCapability(networkCapability: Int) = hasCapability(networkCapability)
fun ConnectivityManager.unregisterCallback(networkCallback: NetworkCallback) = unregisterNetworkCallback(networkCallback)
