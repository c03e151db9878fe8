/*
 * Runs a WorkManager coroutine job that has the push service held by ServiceLocator send a
 * consumer ping.
 */
package cloud.ralsavia.android.worker

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import cloud.ralsavia.android.EZLog

internal class BackgroundWorker(appContext: Context, workerParams: WorkerParameters) : CoroutineWorker(appContext, workerParams) {

    companion object {
        const val WORKER_NAME = "BackgroundPingWorker"
    }

    override suspend fun doWork(): Result {

        return try {
            EZLog.d("BackgroundWorker: send consumer ping")

            // With no service added, the ping is skipped and the run still returns success.
            ServiceLocator.getService()?.consumerPing()

            Result.success()
        } catch (e: Exception) {
            Result.failure()
        }
    }
}
