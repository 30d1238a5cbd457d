/*
 * Exposes ConnectivityManager's activeNetwork, which is null when no network is active.
 */
package app.ixvorio

import android.net.ConnectivityManager
import android.net.Network

val ConnectivityManager.activeNetworkCompat: Network? get() = activeNetwork
