package app.scheduling

import android.app.job.JobInfo
import android.net.NetworkRequest

/**
 * Applies a [NetworkRequest] as the required network of a job being built.
 */
object NetworkJobs {
    @JvmStatic
    fun applyRequiredNetwork(builder: JobInfo.Builder, request: NetworkRequest?) {
        // A null request clears any network requirement set earlier on this builder.
        builder.setRequiredNetwork(request)
    }
}
