/*
 * Stores the user's opt-out locally first, then sends it. A second key records the value the
 * backend last accepted, so synchronize sends only when the two differ. It can be called again to
 * retry after a failed send.
 */
package cloud.ralsavia.core.storage

import cloud.ralsavia.core.SDKConnector
import cloud.ralsavia.core.data.http.ApiClient
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * The user's opt-out, kept until the backend has the latest value.
 */
class OptOutStorage(sdkConnector: SDKConnector) {

    private val storage = sdkConnector.localStorage
    private val api = ApiClient(sdkConnector)
    private val mutex = Mutex()

    suspend fun optOut(optOut: Boolean) {
        storage.put(OPT_OUT, optOut.toString())
        synchronize()
    }

    suspend fun synchronize() = mutex.withLock {
        val optOut = storage.getString(OPT_OUT)
        // Nothing is sent before any choice exists, or when the backend already has this value.
        if (optOut == null || optOut == storage.getString(OPT_OUT_SENT)) return@withLock
        api.send("PUT", "/optout", buildJsonObject { put("optOut", optOut.toBoolean()) }).onSuccess {
            storage.put(OPT_OUT_SENT, optOut)
        }
    }

    private companion object {
        const val OPT_OUT = "optOut"
        const val OPT_OUT_SENT = "optOutSent"
    }
}
