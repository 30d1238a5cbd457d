/*
 * Wraps TmdbService calls so that each failure goes to the crash reporter before it propagates,
 * with two exceptions. A 404 on the user status lookup yields null. A 400 on purchase verification
 * whose error body sets needsToBeConsumed yields PurchaseResult.Failure. Every request goes
 * through releaseOrDebugService.
 */
package movies

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import com.android.billingclient.api.Purchase
import retrofit2.HttpException
import app.lorlavo.support.CrashReporter

open class RemoteDataSource(
    private val releaseService: TmdbService,
    private val releaseOrDebugService: TmdbService,
    private val crashReporter: CrashReporter
) {

    /**
     * Reports any exception and then rethrows it unchanged, so callers still see the failure.
     */
    private suspend fun <T> runWithErrorReport(block: suspend () -> T): T {
        try {
            return block()
        } catch (error: Exception) {
            crashReporter.report(error)
            throw error
        }
    }

    // Returns null on HTTP 404; every other failure is reported and rethrown.
    private suspend fun <T> runIgnoring404(block: suspend () -> T): T? {
        try {
            return block()
        } catch (error: Exception) {
            if (error is HttpException && error.code() == 404) {
                return null
            } else {
                crashReporter.report(error)
                throw error
            }
        }
    }

    private fun parseErrorBody(error: HttpException): JsonNode {
        // A missing response or error body falls back to an empty JSON object, so a field lookup
        // returns null instead of throwing.
        val body = error.response()?.errorBody()?.string() ?: "{}"
        return ObjectMapper().readTree(body)
    }

    /**
     * The return type is nullable because a 404 becomes null.
     */
    suspend fun fetchUserStatus(userId: String) = runIgnoring404 {
        releaseOrDebugService.getUserStatus(userId)
    }

    suspend fun verifyPurchase(userId: String, purchase: Purchase): PurchaseResult {
        return try {
            releaseOrDebugService.verifyPurchase(
                PremiumPurchase(userId, purchase)
            )
        } catch (e: Exception) {
            if (e is HttpException && e.code() == 400) {
                // A missing field gives null, which counts as not consumable and is reported and
                // rethrown.
                val consumableError = parseErrorBody(e).get("needsToBeConsumed")
                if (consumableError?.asBoolean() == true) {
                    PurchaseResult.Failure
                } else {
                    crashReporter.report(e)
                    throw e
                }
            } else {
                crashReporter.report(e)
                throw e
            }
        }
    }

    suspend fun registerToken(userId: String, token: String) {
        runWithErrorReport {
            val response =
                releaseOrDebugService.registerToken(FirebaseInstanceIdTokenRequest(userId, token))
            // Retrofit returns non-2xx responses without throwing, so one is raised here for the
            // wrapper to report.
            if (!response.isSuccessful) {
                throw HttpException(response)
            }
        }
    }

}
