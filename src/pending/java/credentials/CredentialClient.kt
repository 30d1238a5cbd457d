/*
 * Exposes a credential request as a Play services Task by wrapping a read call on the API that
 * CredentialApi supplies. getCredential builds a TaskApiCall carrying a feature requirement and
 * method key. When that call runs, executeGetCredential casts the bound service and sends the
 * request with a CredentialTaskCallback that completes the Task's source.
 */
package credentials

import android.content.Context
import com.google.android.gms.common.api.Api
import com.google.android.gms.common.api.GoogleApi
import com.google.android.gms.common.api.internal.TaskApiCall
import com.google.android.gms.identitycredentials.GetCredentialRequest
import com.google.android.gms.internal.identity_credentials.zze
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import identity.CredentialRequestClient
import identity.CredentialResult

class CredentialClient(context: Context) : GoogleApi<Api.ApiOptions.NoOptions>(
    context,
    CredentialApi.getApi(),
    Api.ApiOptions.NO_OPTIONS,
    GoogleApi.Settings.DEFAULT_SETTINGS
), CredentialRequestClient {
    override fun getCredential(request: GetCredentialRequest): Task<CredentialResult> {
        return doRead(
            TaskApiCall
            .builder<CredentialServiceClient, CredentialResult>()
            .setFeatures(zze.zza)
            .run { client: CredentialServiceClient, completionSource: TaskCompletionSource<CredentialResult> -> executeGetCredential(request, client, completionSource) }
            .setMethodKey(32701)
            .build())
    }

    private fun executeGetCredential(
        request: GetCredentialRequest,
        client: CredentialServiceClient,
        completionSource: TaskCompletionSource<CredentialResult>,
    ) {
        // The Task stays pending until the service invokes this callback; the cast requires
        // getService to return a CredentialService.
        val callback = CredentialTaskCallback(completionSource)
        (client.getService() as CredentialService).getCredential(
            callback,
            request
        )
    }
}
