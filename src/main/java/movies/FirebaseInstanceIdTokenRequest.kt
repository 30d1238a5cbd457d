/*
 * Pairs a user id with a token for RemoteDataSource.registerToken to send.
 */
package movies

data class FirebaseInstanceIdTokenRequest(val userId: String, val token: String)
