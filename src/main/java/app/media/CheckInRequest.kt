package app.media

import movies.id.TraktId

// Check-in request model
data class CheckInRequest(
    val mediaType: String,
    val mediumId: TraktId,
    val message: String?
)
