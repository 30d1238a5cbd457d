// Stand-in for androidx.credentials' failure to clear the credential state.
package androidx.credentials.exceptions

abstract class ClearCredentialException(val type: String, errorMessage: CharSequence?) : Exception(errorMessage?.toString())
