/*
 * Builds one ReportStorage from the context's preferences at construction, and sendReport and
 * synchronize just forward to it, so all report handling happens inside that storage.
 */
package cloud.ralsavia.android

import android.content.Context
import android.content.ContextWrapper

import cloud.ralsavia.core.ReportStorage
import cloud.ralsavia.core.model.Report
import cloud.ralsavia.core.preference.KMMPreference

class Reports internal constructor(
    context: Context,
    debugEndpoint:String?
) {
    private val storage : ReportStorage

    init {
        // The cast throws ClassCastException unless the context is a ContextWrapper, such as an
        // Activity or Application.
        val preference = KMMPreference(context as ContextWrapper)
        storage = ReportStorage(preference, false, "1.3.1", debugEndpoint)
    }

    internal suspend fun sendReport(report: Report){
        storage.report(report)
    }

    internal suspend fun synchronize(){
        storage.synchronize()
    }
}
