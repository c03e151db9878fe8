/*
 * Keeps three JSON sets in local storage: the device's current tags, the tags queued for sending
 * and the keys queued for deletion, plus the channel list the backend last returned. add and
 * remove update all three under the mutex, so the current set changes at once, then call
 * synchronize. synchronize posts both queues in one request and, on success, removes what it sent
 * and stores the answer's channels. A failed send leaves both queues for a later call.
 */
package cloud.ralsavia.core.storage

import cloud.ralsavia.core.SDKConnector
import cloud.ralsavia.core.data.http.ApiClient
import cloud.ralsavia.core.data.model.CoreNotificationChannel
import cloud.ralsavia.core.data.model.CoreTag
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.encodeToJsonElement
import kotlinx.serialization.json.jsonObject

/**
 * The device's tags. A change applies at once and stays queued until the backend takes it; the
 * backend answers with its list of notification channels.
 */
class TagStorage(sdkConnector: SDKConnector) {

    private val storage = sdkConnector.localStorage
    private val api = ApiClient(sdkConnector)
    private val mutex = Mutex()

    val tags: Set<CoreTag>
        get() = storage.read(TAGS) ?: emptySet()

    val tagsToBeSent: Set<CoreTag>
        get() = storage.read(TAGS_TO_BE_SENT) ?: emptySet()

    val tagsToBeDeleted: Set<String>
        get() = storage.read(TAGS_TO_BE_DELETED) ?: emptySet()

    /**
     * A tag replaces the stored one of the same key.
     */
    suspend fun add(newTags: List<CoreTag>) {
        // For example, adding color=blue over color=red leaves one color tag both in the tags and
        // in the send queue, and takes color off the delete queue.
        val keys = newTags.map { it.key }.toSet()
        mutex.withLock {
            storage.write(TAGS, tags.filterNot { it.key in keys }.toSet() + newTags)
            storage.write(TAGS_TO_BE_SENT, tagsToBeSent.filterNot { it.key in keys }.toSet() + newTags)
            storage.write(TAGS_TO_BE_DELETED, tagsToBeDeleted.filterNot { it in keys }.toSet())
        }
        synchronize()
    }

    suspend fun remove(key: String) = remove(listOf(key))

    suspend fun remove(keys: List<String>) {
        mutex.withLock {
            storage.write(TAGS, tags.filterNot { it.key in keys }.toSet())
            storage.write(TAGS_TO_BE_SENT, tagsToBeSent.filterNot { it.key in keys }.toSet())
            // Removing a key also drops its pending add, so the tag is not sent again after its
            // deletion.
            storage.write(TAGS_TO_BE_DELETED, tagsToBeDeleted + keys)
        }
        synchronize()
    }

    /**
     * Sends what is queued; what the backend took leaves the queues.
     */
    suspend fun synchronize() = mutex.withLock {
        val toSend = tagsToBeSent
        val toDelete = tagsToBeDeleted
        if (toSend.isEmpty() && toDelete.isEmpty()) return@withLock
        val body = buildJsonObject {
            put("add", Json.encodeToJsonElement(toSend))
            put("remove", Json.encodeToJsonElement(toDelete))
        }
        api.send("POST", "/tags", body).onSuccess { answer ->
            storage.write(TAGS_TO_BE_SENT, tagsToBeSent - toSend)
            storage.write(TAGS_TO_BE_DELETED, tagsToBeDeleted - toDelete)
            // The stored channel list is replaced only when the answer has a "channels" field;
            // otherwise the previous list stays.
            Json.parseToJsonElement(answer).jsonObject["channels"]?.let { storage.put(CHANNELS, it.toString()) }
        }
    }

    /**
     * The channel list the backend last sent, or null before any.
     */
    fun getNotificationChannels(): List<CoreNotificationChannel>? = storage.read(CHANNELS)

    private companion object {
        const val TAGS = "tags"
        const val TAGS_TO_BE_SENT = "tagsToBeSent"
        const val TAGS_TO_BE_DELETED = "tagsToBeDeleted"
        const val CHANNELS = "notificationChannels"
    }
}
