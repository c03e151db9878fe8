/*
 * Performs each backend call as one blocking HttpURLConnection request on the IO dispatcher. The
 * URL is built from the endpoint, a per-installation id and the caller's path. A thrown error, or
 * a non-2xx status turned into HttpException, goes to ExceptionHandler and comes back as a failed
 * Result, so callers only check the Result. The id lives in localStorage, so every ApiClient on
 * the same storage addresses the same device resource.
 */
package cloud.ralsavia.core.data.http

import cloud.ralsavia.core.SDKConnector
import cloud.ralsavia.core.exceptions.ExceptionHandler
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonElement

/**
 * JSON over HTTP to this device's resource at [SDKConnector.APIEndpoint], with the licence key.
 */
internal class ApiClient(private val sdkConnector: SDKConnector) {

    /**
     * Sends [body] to [path] below this device's resource and gives the answer's text.
     */
    suspend fun send(method: String, path: String, body: JsonElement? = null): Result<String> =
        withContext(Dispatchers.IO) {
            try {
                val url = URL("${sdkConnector.APIEndpoint}/devices/${deviceId()}$path")
                val connection = url.openConnection() as HttpURLConnection
                connection.requestMethod = method
                connection.connectTimeout = TIMEOUT_MS
                connection.readTimeout = TIMEOUT_MS
                connection.setRequestProperty("X-License-Key", sdkConnector.licenseKey)
                if (body != null) {
                    connection.doOutput = true
                    connection.setRequestProperty("Content-Type", "application/json")
                    connection.outputStream.use { it.write(body.toString().toByteArray()) }
                }
                val code = connection.responseCode
                if (code !in 200..299) {
                    // The error body, if any, becomes part of the message; without one, the
                    // message ends at "HTTP 404: ".
                    throw HttpException(code, connection.errorStream?.bufferedReader()?.use { it.readText() }.orEmpty())
                }
                Result.success(connection.inputStream.bufferedReader().use { it.readText() })
            } catch (e: Exception) {
                ExceptionHandler.handleException(e)
                Result.failure(e)
            }
        }

    /**
     * This installation's id at the backend, made on first use and kept.
     */
    private fun deviceId(): String = synchronized(Companion) {
        val storage = sdkConnector.localStorage
        storage.getString(DEVICE_ID) ?: UUID.randomUUID().toString().also { storage.put(DEVICE_ID, it) }
    }

    private companion object {
        const val DEVICE_ID = "deviceId"
        const val TIMEOUT_MS = 15_000
    }
}
