/*
 * Holds a NetworkRequest behind an Any? reference, with equality, hash and text all taken from the
 * wrapped value.
 */
package app.ixvorio

import android.net.NetworkRequest
import app.logging.AppLog

class NetworkRequestCompat(private val wrapped: Any? = null) {

    /**
     * wrapped must be a NetworkRequest or null; any other object makes this cast throw.
     */
    val unwrapped: NetworkRequest? get() = wrapped as NetworkRequest?

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is NetworkRequestCompat) return false

        if (wrapped != other.wrapped) return false

        return true
    }

    override fun hashCode(): Int {
        return wrapped?.hashCode() ?: 0
    }

    override fun toString(): String {
        return "NetworkRequestCompat(wrapped=$wrapped)"
    }

    companion object {
        val tag: String = AppLog.makeTag("NetworkRequestCompat")
    }
}
