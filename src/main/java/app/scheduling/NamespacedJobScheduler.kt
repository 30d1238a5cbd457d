package app.scheduling

import android.app.job.JobScheduler

/**
 * Narrows a [JobScheduler] to the namespace used for WorkManager's jobs.
 */
internal object NamespacedJobScheduler {
    /**
     * Jobs in other namespaces, including the default one, are neither listed nor cancelled
     * through the returned scheduler.
     */
    fun getNamespacedScheduler(jobScheduler: JobScheduler): JobScheduler =
        jobScheduler.forNamespace("androidx.work.systemjobscheduler")
}
