/*
 * Turns a Throwable into user-facing error text and can show that text as a short Toast. Every
 * public function funnels into buildErrorMessage: the resource-id variants resolve their string
 * first, and the toast variants build the text, show the toast and return it. The exception's type
 * decides whether a localized phrase or the exception's own detail fills the parentheses after the
 * caller's message.
 */
package app.ui

import android.content.Context
import android.widget.Toast
import com.google.firebase.firestore.FirebaseFirestoreException
import greenbits.moviepal.R
import greenbits.moviepal.util.NotIntegratedWithTraktException
import java.net.UnknownHostException
import java.util.StringJoiner
import retrofit2.HttpException

object ErrorMessages {

    @JvmStatic
    fun getErrorMessage(context: Context, messageRes: Int, error: Throwable): String {
        val message = context.getString(messageRes)
        return buildErrorMessage(context, message, error)
    }

    @JvmStatic
    fun buildErrorMessage(context: Context, message: String?, error: Throwable): String {
        // With a caller message the result is that message, a line break, then the detail in
        // parentheses; without one only the detail is returned. The delimiter is empty, so two add
        // calls, as in the 401 branch, run together into one detail.
        val stringJoiner = if (message != null) {
            StringJoiner("", "$message\n(", ")")
        } else {
            StringJoiner("")
        }

        when (error) {
            is FirebaseFirestoreException -> {
                stringJoiner.add(error.message + ": " + error.code)
            }
            is HttpException -> {
                when (error.code()) {
                    // 401/403 and 5xx codes add their kind of fault before the reply's status;
                    // any other HTTP status gives the status alone, e.g. "message\n(HTTP 422 )".
                    401, 403 -> {
                        stringJoiner.add(context.getString(R.string.err_unauthorized))
                        if (error.message != null) {
                            stringJoiner.add(": " + error.message)
                        }
                    }
                    in 500..Int.MAX_VALUE -> {
                        stringJoiner.add(context.getString(R.string.err_server))
                        if (error.message != null) {
                            stringJoiner.add(": " + error.message)
                        }
                    }
                    else -> stringJoiner.add(error.message)
                }
            }
            is NotIntegratedWithTraktException -> {
                stringJoiner.add(context.getString(R.string.err_not_integrated_with_trakt))
            }
            is UnknownHostException -> {
                stringJoiner.add(context.getString(R.string.err_network_error))
            }
            else -> {
                stringJoiner.add(error.message)
            }
        }

        return stringJoiner.toString()
    }

    @JvmStatic
    fun createErrorToast(context: Context, messageRes: Int, error: Throwable): Toast {
        val message = context.getString(messageRes)
        return createErrorToastWithMessage(context, message, error)
    }

    @JvmStatic
    fun createErrorToastWithMessage(context: Context, message: String?, error: Throwable): Toast {
        val errorMessage = buildErrorMessage(context, message, error)
        // The toast is already showing when it is returned, so callers need not call show.
        val toast = Toast.makeText(context, errorMessage, Toast.LENGTH_SHORT)
        toast.show()
        return toast
    }

    @JvmStatic
    fun showErrorToast(context: Context, error: Throwable) {
        // A null message drops the prefix and parentheses, leaving only the detail.
        createErrorToastWithMessage(context, null, error)
    }

}
