package cloud.ralsavia.core

import cloud.ralsavia.core.data.http.ApiClient
import cloud.ralsavia.core.data.http.Result
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * This device's registration at the push backend. Every call gives a [Result]; a failure is also
 * handed to the exception handler and never thrown.
 */
class PushService(private val sdkConnector: SDKConnector) {

    private val api = ApiClient(sdkConnector)

    /**
     * Registers this device with its push [token], or hands the backend a new token.
     */
    suspend fun init(token: String): Result<Unit> =
        api.send("PUT", "", buildJsonObject {
            put("token", token)
            put("sdkVersion", sdkConnector.SDKVersion)
        }).map { }

    suspend fun unregister(): Result<Unit> = api.send("DELETE", "").map { }

    suspend fun permission(granted: Boolean, overrideStatus: Boolean): Result<Unit> =
        api.send("PUT", "/permission", buildJsonObject {
            put("granted", granted)
            put("overrideStatus", overrideStatus)
        }).map { }

    suspend fun registerAsTest(
        environment: String,
        signature: String,
        deviceName: String,
        identifier: String
    ): Result<Unit> =
        api.send("POST", "/test", buildJsonObject {
            put("environment", environment)
            put("signature", signature)
            put("deviceName", deviceName)
            put("identifier", identifier)
        }).map { }

    suspend fun consumerPing(): Result<Unit> = api.send("POST", "/ping").map { }
}
