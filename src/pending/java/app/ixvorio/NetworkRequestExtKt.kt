/*
 * Reads which capabilities and transport types a NetworkRequest asks for, as IntArrays, on every
 * SDK level. From Android S the platform getters are called through NetworkRequestReader. Below S,
 * each property tests a fixed list of known constants one by one through NetworkRequestFactory's
 * hasCapability and hasTransport and keeps those the request reports.
 */
package app.ixvorio

import android.net.NetworkCapabilities.NET_CAPABILITY_CAPTIVE_PORTAL
import android.net.NetworkCapabilities.NET_CAPABILITY_CBS
import android.net.NetworkCapabilities.NET_CAPABILITY_DUN
import android.net.NetworkCapabilities.NET_CAPABILITY_EIMS
import android.net.NetworkCapabilities.NET_CAPABILITY_ENTERPRISE
import android.net.NetworkCapabilities.NET_CAPABILITY_FOREGROUND
import android.net.NetworkCapabilities.NET_CAPABILITY_FOTA
import android.net.NetworkCapabilities.NET_CAPABILITY_HEAD_UNIT
import android.net.NetworkCapabilities.NET_CAPABILITY_IA
import android.net.NetworkCapabilities.NET_CAPABILITY_IMS
import android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET
import android.net.NetworkCapabilities.NET_CAPABILITY_MCX
import android.net.NetworkCapabilities.NET_CAPABILITY_MMS
import android.net.NetworkCapabilities.NET_CAPABILITY_MMTEL
import android.net.NetworkCapabilities.NET_CAPABILITY_NOT_CONGESTED
import android.net.NetworkCapabilities.NET_CAPABILITY_NOT_METERED
import android.net.NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED
import android.net.NetworkCapabilities.NET_CAPABILITY_NOT_ROAMING
import android.net.NetworkCapabilities.NET_CAPABILITY_NOT_SUSPENDED
import android.net.NetworkCapabilities.NET_CAPABILITY_NOT_VPN
import android.net.NetworkCapabilities.NET_CAPABILITY_PRIORITIZE_BANDWIDTH
import android.net.NetworkCapabilities.NET_CAPABILITY_PRIORITIZE_LATENCY
import android.net.NetworkCapabilities.NET_CAPABILITY_RCS
import android.net.NetworkCapabilities.NET_CAPABILITY_SUPL
import android.net.NetworkCapabilities.NET_CAPABILITY_TEMPORARILY_NOT_METERED
import android.net.NetworkCapabilities.NET_CAPABILITY_TRUSTED
import android.net.NetworkCapabilities.NET_CAPABILITY_VALIDATED
import android.net.NetworkCapabilities.NET_CAPABILITY_WIFI_P2P
import android.net.NetworkCapabilities.NET_CAPABILITY_XCAP
import android.net.NetworkCapabilities.TRANSPORT_BLUETOOTH
import android.net.NetworkCapabilities.TRANSPORT_CELLULAR
import android.net.NetworkCapabilities.TRANSPORT_ETHERNET
import android.net.NetworkCapabilities.TRANSPORT_LOWPAN
import android.net.NetworkCapabilities.TRANSPORT_THREAD
import android.net.NetworkCapabilities.TRANSPORT_USB
import android.net.NetworkCapabilities.TRANSPORT_VPN
import android.net.NetworkCapabilities.TRANSPORT_WIFI
import android.net.NetworkCapabilities.TRANSPORT_WIFI_AWARE
import android.net.NetworkRequest
import android.os.Build.VERSION
import android.os.Build.VERSION_CODES

/**
 * Below S the result holds only constants from the list below, in list order rather than the order
 * they were added: a request built with VALIDATED then INTERNET yields [INTERNET, VALIDATED].
 */
val NetworkRequest.capabilitiesCompat: IntArray
    get() {
        // NetworkRequestReader carries @RequiresApi(S), so it may be reached only behind this
        // check.
        if (VERSION.SDK_INT >= VERSION_CODES.S) {
            return NetworkRequestReader.getCapabilities(this)
        } else {
            // Any capability the request holds that is absent from this list is silently left out
            // of the result below S, so a new constant must be added here to be reported.
            val possibleCapabilities = intArrayOf(
                    NET_CAPABILITY_CAPTIVE_PORTAL,
                            NET_CAPABILITY_CBS,
                            NET_CAPABILITY_DUN,
                            NET_CAPABILITY_EIMS,
                            NET_CAPABILITY_ENTERPRISE,
                            NET_CAPABILITY_FOREGROUND,
                            NET_CAPABILITY_FOTA,
                            NET_CAPABILITY_HEAD_UNIT,
                            NET_CAPABILITY_IA,
                            NET_CAPABILITY_IMS,
                            NET_CAPABILITY_INTERNET,
                            NET_CAPABILITY_MCX,
                            NET_CAPABILITY_MMS,
                            NET_CAPABILITY_MMTEL,
                            NET_CAPABILITY_NOT_CONGESTED,
                            NET_CAPABILITY_NOT_METERED,
                            NET_CAPABILITY_NOT_RESTRICTED,
                            NET_CAPABILITY_NOT_ROAMING,
                            NET_CAPABILITY_NOT_SUSPENDED,
                            NET_CAPABILITY_NOT_VPN,
                            NET_CAPABILITY_PRIORITIZE_BANDWIDTH,
                            NET_CAPABILITY_PRIORITIZE_LATENCY,
                            NET_CAPABILITY_RCS,
                            NET_CAPABILITY_SUPL,
                            NET_CAPABILITY_TEMPORARILY_NOT_METERED,
                            NET_CAPABILITY_TRUSTED,
                            NET_CAPABILITY_VALIDATED,
                            NET_CAPABILITY_WIFI_P2P,
                            NET_CAPABILITY_XCAP
            )
            // mapNotNull keeps each constant for which the request answers true and drops the
            // rest, so a request with none of the listed capabilities gives an empty array.
            val applicableCapabilities = possibleCapabilities.mapNotNull {
                if (NetworkRequestFactory.hasCapability(this, it)) {
                    it
                } else {
                    null
                }
            }.toIntArray()
            return applicableCapabilities
        }
    }

/**
 * Mirrors capabilitiesCompat for transports, with the same version split, list-order result and
 * empty array when nothing matches.
 */
val NetworkRequest.transportTypesCompat: IntArray
    get() {
        return if (VERSION.SDK_INT >= VERSION_CODES.S) {
            NetworkRequestReader.getTransportTypes(this)
        } else {
            // Transport constants probed below S; one missing from this list is never reported.
            val possibleCapabilities = intArrayOf(
                    TRANSPORT_BLUETOOTH,
                            TRANSPORT_CELLULAR,
                            TRANSPORT_ETHERNET,
                            TRANSPORT_LOWPAN,
                            TRANSPORT_THREAD,
                            TRANSPORT_USB,
                            TRANSPORT_VPN,
                            TRANSPORT_WIFI,
                            TRANSPORT_WIFI_AWARE

            )
            // A request built with TRANSPORT_WIFI then TRANSPORT_CELLULAR gives
            // [TRANSPORT_CELLULAR, TRANSPORT_WIFI], following this list's order.
            val applicableCapabilities = possibleCapabilities.mapNotNull {
                if (NetworkRequestFactory.hasTransport(this, it)) {
                    it
                } else {
                    null
                }
            }.toIntArray()
            applicableCapabilities
        }
    }
