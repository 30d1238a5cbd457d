/*
 * Outcomes of handling a link: a nullable list or user, a failure with its cause, or an invalid
 * link.
 */
package app.deeplink2

import app.model.TraktUser

sealed class LinkResult {
  data class CustomList(val customList: app.model.CustomList?) : LinkResult()
  data class Error(val error: Throwable) : LinkResult()
  data object InvalidLink : LinkResult()
  data class User(val user: TraktUser?) : LinkResult()
}
