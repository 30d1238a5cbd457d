/*
 * Turns URL path segments into a LinkRequest, choosing the case by the first segment.
 */
package app.deeplink2

object UserLinkParser {
fun parse(pathSegments: List<String>): LinkRequest {
  // This is read before any check, so fewer than two segments throws IndexOutOfBoundsException.
  // For example, [users, alice, lists, fav] gives CustomListBySlug(alice, fav).
  val slugOrId = pathSegments[1]
  return if (pathSegments.getOrNull(0) == "users" &&
    pathSegments.getOrNull(2) == "lists" &&
    pathSegments.getOrNull(3) != null
  ) {
    LinkRequest.CustomListBySlug(
      userSlug = slugOrId,
      listSlug = pathSegments[3],
    )
  } else if (pathSegments.getOrNull(0) == "users") {
    LinkRequest.Profile(userSlug = slugOrId)
  } else if (pathSegments.getOrNull(0) == "lists") {
    // A non-numeric id such as "abc" gives InvalidLink.
    try {
      LinkRequest.CustomListById(listId = pathSegments[1].toInt())
    } catch (_: NumberFormatException) {
      LinkRequest.InvalidLink
    }
  } else {
    throw IllegalArgumentException("Illegal path segments $pathSegments")
  }
}
}
