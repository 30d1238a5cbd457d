/*
 * Lists each deep-link target a path can ask for: a custom list by id or slugs, a profile, or an
 * invalid link.
 */
package app.deeplink2

import java.io.Serializable

sealed class LinkRequest : Serializable {

  data class CustomListById(val listId: Int) : LinkRequest()
  data class CustomListBySlug(val userSlug: String, val listSlug: String) : LinkRequest()
  data object InvalidLink : LinkRequest()
  data class Profile(val userSlug: String) : LinkRequest()
}
