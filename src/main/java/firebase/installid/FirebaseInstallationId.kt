/*
 * Holds a Firebase installation ID and auth token, both nullable.
 */
package firebase.installid

data class FirebaseInstallationId(val fid: String?, val authToken: String?)
