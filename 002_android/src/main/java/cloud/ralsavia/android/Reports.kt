/*
 * Wraps a ReportStorage so callers can send reports without suspending, while internal code can
 * run its synchronize step.
 */
package cloud.ralsavia.android

import android.content.Context
import android.content.ContextWrapper
import cloud.ralsavia.core.ReportStorage
import cloud.ralsavia.core.model.Report
import cloud.ralsavia.core.preference.KMMPreference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class Reports(context: Context, endpoint: String?) {

    /**
     * The context must be a ContextWrapper, or this cast throws when Reports is built.
     */
    private val storage = ReportStorage(
        preference = KMMPreference(context as ContextWrapper),
        withDebugErrors = false,
        sdkVersion = "1.1.0",
        endpoint = endpoint
    )

    /**
     * Send a report on the main dispatcher without waiting for the result.
     */
    fun sendReport(report: Report) {
        // Each call creates a fresh scope, so the job is never awaited or cancelled here.
        CoroutineScope(Dispatchers.Main).launch { storage.report(report) }
    }


    internal suspend fun sync() {
        storage.synchronize()
    }
}
