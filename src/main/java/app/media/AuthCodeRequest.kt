package app.media

/** Exchanges the code of the OAuth sign-in for a token; AuthCodeRequestSerializer writes it. */
data class AuthCodeRequest(val code: String)
