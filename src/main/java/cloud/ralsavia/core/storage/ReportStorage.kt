/*
 * Appends each report to a JSON list in local storage, then tries to send the whole queue in one
 * POST. The mutex keeps appends and sends from interleaving. A failed send leaves the list for a
 * later synchronize.
 */
package cloud.ralsavia.core.storage

import cloud.ralsavia.core.SDKConnector
import cloud.ralsavia.core.data.http.ApiClient
import cloud.ralsavia.core.data.model.Report
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.encodeToJsonElement

/**
 * Reports in the order they were made, queued until the backend takes them.
 */
class ReportStorage(sdkConnector: SDKConnector) {

    private val storage = sdkConnector.localStorage
    private val api = ApiClient(sdkConnector)
    private val mutex = Mutex()

    private val reports: List<Report>
        get() = storage.read(REPORTS) ?: emptyList()

    suspend fun add(report: Report) {
        mutex.withLock { storage.write(REPORTS, reports + report) }
        synchronize()
    }

    suspend fun synchronize() = mutex.withLock {
        val queued = reports
        if (queued.isEmpty()) return@withLock
        api.send("POST", "/reports", Json.encodeToJsonElement(queued)).onSuccess {
            // Rereads the list and drops its first queued.size entries, the ones just sent; with 3
            // queued and sent, the list ends empty.
            storage.write(REPORTS, reports.drop(queued.size))
        }
    }

    private companion object {
        const val REPORTS = "reports"
    }
}
