/*
 * Stateless helpers that build form-encoded query strings, check connectivity, create a sign-in
 * auth request with a fresh random nonce on each call, and build a shared-list link from an
 * escaped list id.
 */
package app.lorlavo.support

import android.content.Context
import android.net.ConnectivityManager
import android.net.Uri
import auth.AuthRequest
import java.io.UnsupportedEncodingException
import java.net.URLEncoder
import java.util.UUID

object AppHelper {
    @JvmStatic
    fun buildQueryString(params: List<Pair<String, String>>): String {
        val builder = StringBuilder()
        var first = true
        // Pairs are joined with "&" in list order, and each key and value is form-encoded, so [("a
        // b", "x&y")] yields "a+b=x%26y"; an empty list gives an empty string.
        for (param in params) {
            val key = param.first
            val value = param.second
            if (first) {
                first = false
            } else {
                builder.append("&")
            }
            builder.append(URLEncoder.encode(key, "UTF-8"))
                .append("=")
                .append(URLEncoder.encode(value, "UTF-8"))
        }
        return builder.toString()
    }

    @JvmStatic
    fun isNetworkAvailable(context: Context): Boolean {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val networkInfo = connectivityManager.activeNetworkInfo
        // False when there is no active network or when that network is not yet connected.
        return networkInfo != null && networkInfo.isConnected
    }

    fun createAuthRequest(): AuthRequest {
        return AuthRequest.AuthRequestBuilder("YOUR_CLIENT_ID.apps.googleusercontent.com")
                .setNonce(UUID.randomUUID().toString()).build()
    }

    @JvmStatic
    fun sharedListUrl(sharedListId: String): String {
        try {
            return Uri.parse("https://lists.example/selvalor/${URLEncoder.encode(sharedListId, "utf-8")}").toString()
        } catch (e: UnsupportedEncodingException) {
            throw RuntimeException(e)
        }
    }
}
