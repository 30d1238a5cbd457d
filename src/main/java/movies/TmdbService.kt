/*
 * Declares Retrofit calls to the app's backend; each suspend function runs its request inside a
 * coroutine.
 */
package movies

import purchases.PurchaseRecord
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

/**
 * The app's own backend (https://functions.example/): a user's premium purchase record, purchase
 * verification, and the messaging token of a user's device.
 */
interface TmdbService {
    /**
     * Returns the parsed body directly, so a non-2xx reply throws instead of returning.
     */
    @GET("getUserStatus")
    suspend fun getUserStatus(@Query("userId") userId: String): PurchaseRecord

    @POST("verifyPurchase")
    suspend fun verifyPurchase(@Body purchase: PremiumPurchase): PurchaseResult

    /**
     * Returns the raw Response, so callers check the status themselves and a failing status
     * doesn't throw.
     */
    @POST("registerToken")
    suspend fun registerToken(@Body request: FirebaseInstanceIdTokenRequest): Response<Unit>
}
