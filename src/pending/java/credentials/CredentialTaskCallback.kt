/*
 * Completes the held Task source from the credential callback: a successful status sets the
 * result, and any other status fails the Task with an API exception built from that status.
 */
package credentials

import com.google.android.gms.common.api.Status
import com.google.android.gms.common.api.internal.TaskUtil
import com.google.android.gms.tasks.TaskCompletionSource
import identity.CredentialResult

class CredentialTaskCallback(
    private val source: TaskCompletionSource<CredentialResult>,
) : CredentialResultCallback() {
    override fun onCredentialResult(status: Status, result: CredentialResult?) {
        TaskUtil.setResultOrApiException(status, result, source)
    }
}
