package app.trakt

/** How the signed-in user stands to another user on Trakt. */
enum class FriendStatus { FRIENDS, FOLLOWING, NOT_FOLLOWING }
