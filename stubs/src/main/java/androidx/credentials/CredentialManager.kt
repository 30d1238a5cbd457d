// Stand-in for androidx.credentials' CredentialManager (a sign-in service, not rebuilt): it holds
// no credentials, so clearing the credential state always succeeds.
package androidx.credentials

import android.content.Context

interface CredentialManager {
    suspend fun clearCredentialState(request: ClearCredentialStateRequest)

    companion object {
        @JvmStatic
        fun create(context: Context): CredentialManager = object : CredentialManager {
            override suspend fun clearCredentialState(request: ClearCredentialStateRequest) {}
        }
    }
}

/** Stand-in for androidx.credentials' request to clear the stored credential state. */
class ClearCredentialStateRequest
