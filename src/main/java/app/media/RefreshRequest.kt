package app.media

/** Asks for a new access token with the refresh token; RefreshTokenRequestSerializer writes it. */
data class RefreshRequest(val refreshToken: String)
