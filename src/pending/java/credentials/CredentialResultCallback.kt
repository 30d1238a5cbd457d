/*
 * Base service callback that throws UnsupportedOperationException for the clear-registry, import,
 * export and registration results, so subclasses override only the callbacks they expect, as
 * CredentialTaskCallback does for onCredentialResult.
 */
package credentials

import com.google.android.gms.common.api.Status
import identity.ClearRegistryResult
import identity.ExportResult
import identity.ImportResult
import identity.RegistrationResult

abstract class CredentialResultCallback : CredentialCallbacks.Stub() {
    override fun onClearRegistryResult(status: Status, result: ClearRegistryResult?) {
        throw UnsupportedOperationException()
    }

    override fun onImportResult(status: Status, result: ImportResult?) {
        throw UnsupportedOperationException()
    }

    override fun onExportResult(status: Status, result: ExportResult?) {
        throw UnsupportedOperationException()
    }

    override fun onRegistrationResult(status: Status, result: RegistrationResult?) {
        throw UnsupportedOperationException()
    }
}
