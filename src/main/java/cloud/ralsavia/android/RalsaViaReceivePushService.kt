/*
 * Receives FCM data messages and new tokens. A push's data map becomes a JSON object of strings
 * and is decoded into the wrapper its "type" names, which is then handed to RalsaVia. A new token
 * is sent to the backend on an IO coroutine through a fresh PushService.
 */
package cloud.ralsavia.android

import cloud.ralsavia.android.message.CommandWrapper
import cloud.ralsavia.android.message.MessageType
import cloud.ralsavia.android.message.NotificationWrapper
import cloud.ralsavia.core.PushService
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.decodeFromJsonElement

/**
 * Receives the pushes: the data map's "type" names the [MessageType], its other keys the wrapper's fields.
 */
class RalsaViaReceivePushService : FirebaseMessagingService() {

    private val json = Json {
        ignoreUnknownKeys = true
        // With explicitNulls off, a missing key decodes as null for a nullable field, and
        // ignoreUnknownKeys lets "type" and other extra keys pass.
        explicitNulls = false
    }

    override fun onMessageReceived(message: RemoteMessage) {
        try {
            val data = JsonObject(message.data.mapValues { JsonPrimitive(it.value) })
            // valueOf throws IllegalArgumentException for a missing or unknown type. A failed
            // decode throws a SerializationException, which extends it, so both land in the catch.
            when (MessageType.valueOf(message.data["type"].orEmpty())) {
                MessageType.NOTIFICATION -> RalsaVia.handleNotification(json.decodeFromJsonElement<NotificationWrapper>(data))
                MessageType.COMMAND -> json.decodeFromJsonElement<CommandWrapper>(data).let {
                    RalsaVia.handleCustomCommand(it.command, it.data)
                }
            }
        } catch (e: IllegalArgumentException) {
            EZLog.e("Push not handled: ${e.message}")
        }
    }

    override fun onNewToken(token: String) {
        CoroutineScope(Dispatchers.IO).launch {
            PushService(PushServiceSDKConnector(this@RalsaViaReceivePushService)).init(token)
        }
    }
}
