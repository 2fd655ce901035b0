/*
 * Suspends until the job completes, then always returns true.
 */
package store.monych.moonship.vpn

import kotlinx.coroutines.Job

suspend fun awaitJobDone(job: Job): Boolean {
    job.join()
    return true
}
