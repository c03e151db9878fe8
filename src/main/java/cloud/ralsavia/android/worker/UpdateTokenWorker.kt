/*
 * WorkManager job that waits on Firebase for the current token and registers it through the
 * located PushService.
 */
package cloud.ralsavia.android.worker

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import cloud.ralsavia.android.EZLog
import com.google.android.gms.tasks.Tasks
import com.google.firebase.messaging.FirebaseMessaging

/**
 * Hands the current push token to the backend.
 */
internal class UpdateTokenWorker(appContext: Context, workerParams: WorkerParameters) : CoroutineWorker(appContext, workerParams) {

    override suspend fun doWork(): Result {
        EZLog.d("UpdateTokenWorker: update token")
        // Without a service there is nothing to send, so the work ends as success rather than
        // being retried.
        val service = ServiceLocator.getService() ?: return Result.success()
        val token = Tasks.await(FirebaseMessaging.getInstance().token)
        // A failed request asks WorkManager to run the job again later.
        return if (service.init(token).isSuccess) Result.success() else Result.retry()
    }
}
