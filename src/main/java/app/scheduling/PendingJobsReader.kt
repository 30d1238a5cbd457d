package app.scheduling

import android.app.job.JobInfo
import android.app.job.JobScheduler

/**
 * Reads the list of jobs still pending in a [JobScheduler].
 */
internal object PendingJobsReader {
    /**
     * Returns only the jobs visible to this scheduler instance, so a namespaced scheduler lists
     * just its own namespace.
     */
    fun getPendingJobs(jobScheduler: JobScheduler): List<JobInfo> = jobScheduler.allPendingJobs
}
