// Stand-in for the push backend at SDKConnector.APIEndpoint, which can't be had: a small HTTP server on
// 127.0.0.1 (ephemeral port) that keeps, per licence key and device, what the SDK's core sends and answers
// from that. Tests and the example start it in-process and point Config.endpoint at its url.
package cloud.ralsavia.backend

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

class PushBackend : AutoCloseable {

    /** What the backend keeps of one device. */
    class Device {
        /** Every token the device was registered with, the current one last. */
        val tokens = CopyOnWriteArrayList<String>()
        val tags = ConcurrentHashMap<String, JsonObject>()
        val reports = CopyOnWriteArrayList<JsonObject>()
        @Volatile var optOut: Boolean? = null
        @Volatile var permission: JsonObject? = null
        @Volatile var testDevice: JsonObject? = null
        val pings = AtomicInteger()

        override fun toString() =
            "token=${tokens.lastOrNull()} tags=${tags.values} reports=$reports optOut=$optOut " +
                "permission=$permission testDevice=$testDevice pings=$pings"
    }

    /** Devices by licence key, then by device id. */
    private val devices = ConcurrentHashMap<String, ConcurrentHashMap<String, Device>>()

    /** The notification channels (identifier to name) the backend hands out with each tag update. */
    @Volatile var channels: Map<String, String> = emptyMap()

    /** While set, every request is answered 503, as a backend that is down. */
    @Volatile var failing = false

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/devices/") { exchange -> exchange.use { answer(it) } }
        start()
    }

    val url: String
        get() = "http://127.0.0.1:${server.address.port}"

    fun devices(licenseKey: String): Collection<Device> = devices[licenseKey]?.values.orEmpty()

    override fun close() = server.stop(0)

    private fun answer(exchange: HttpExchange) {
        val licenseKey = exchange.requestHeaders.getFirst("X-License-Key").orEmpty()
        val (deviceId, resource) = exchange.requestURI.path.removePrefix("/devices/").split("/", limit = 2) + ""
        val text = exchange.requestBody.bufferedReader().readText()
        val body = if (text.isEmpty()) JsonObject(emptyMap()) else Json.parseToJsonElement(text)
        val keyDevices = devices.getOrPut(licenseKey) { ConcurrentHashMap() }
        val (status, reply) = when {
            failing -> 503 to null
            licenseKey.isBlank() -> 401 to null
            else -> 200 to update(keyDevices.getOrPut(deviceId) { Device() }, exchange.requestMethod + " " + resource, body)
        }
        if (exchange.requestMethod == "DELETE" && status == 200) keyDevices.remove(deviceId)
        val bytes = (reply ?: JsonObject(emptyMap())).toString().toByteArray()
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    /** Applies a request to the device; the answer's body, if it has one. */
    private fun update(device: Device, request: String, body: JsonElement): JsonElement? {
        when (request) {
            "PUT " -> device.tokens.add(body.jsonObject.string("token"))
            "POST tags" -> {
                body.jsonObject["add"]!!.jsonArray.forEach { device.tags[it.jsonObject.string("key")] = it.jsonObject }
                body.jsonObject["remove"]!!.jsonArray.forEach { device.tags.remove(it.jsonPrimitive.content) }
                return buildJsonObject {
                    put("channels", buildJsonArray {
                        channels.forEach { (identifier, name) ->
                            add(buildJsonObject { put("identifier", identifier); put("name", name) })
                        }
                    })
                }
            }
            "POST reports" -> device.reports.addAll((body as JsonArray).map { it.jsonObject })
            "PUT optout" -> device.optOut = body.jsonObject["optOut"]!!.jsonPrimitive.boolean
            "PUT permission" -> device.permission = body.jsonObject
            "POST test" -> device.testDevice = body.jsonObject
            "POST ping" -> device.pings.incrementAndGet()
        }
        return null
    }

    private fun JsonObject.string(key: String) = getValue(key).jsonPrimitive.content
}
