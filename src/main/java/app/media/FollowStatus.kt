package app.media

/** A follow request is followed at once for a public user, or pending until a private one approves it. */
enum class FollowStatus { FOLLOWED, PENDING }
