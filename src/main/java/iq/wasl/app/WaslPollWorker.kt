/*
 * Runs one poll read per WorkManager execution, mapping DONE to success and RETRY to a retry.
 */
package iq.wasl.app

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters

class WaslPollWorker(context: Context, params: WorkerParameters) :
    Worker(context, params) {
    /**
     * A 401 also yields DONE, so a rejected key ends without retrying.
     */
    override fun doWork(): Result = when (WaslPoll.readOnce(applicationContext)) {
        WaslPoll.Outcome.DONE -> Result.success()
        WaslPoll.Outcome.RETRY -> Result.retry()
    }
}
