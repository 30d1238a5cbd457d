/*
 * Requests are built only through AuthRequestBuilder, since the constructor is private. nonce
 * stays null unless setNonce is called before build.
 */
package auth

/**
 * A Google sign-in request: the server client id the token is for and a one-time nonce.
 */
class AuthRequest private constructor(val serverClientId: String, val nonce: String?) {
    class AuthRequestBuilder(private val serverClientId: String) {
        private var nonce: String? = null

        fun setNonce(nonce: String): AuthRequestBuilder = apply { this.nonce = nonce }

        fun build(): AuthRequest = AuthRequest(serverClientId, nonce)
    }
}
