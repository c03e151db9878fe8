package cloud.ralsavia.android

import android.content.Context
import android.content.ContextWrapper
import cloud.ralsavia.android.model.Tag
import cloud.ralsavia.core.TagStorage
import cloud.ralsavia.core.http.Response
import cloud.ralsavia.core.http.Result
import cloud.ralsavia.core.model.ConsumerTag
import cloud.ralsavia.core.preference.KMMPreference
import com.google.firebase.ktx.Firebase
import com.google.firebase.messaging.ktx.messaging

class Tags internal constructor(context: Context, endpoint: String?) {

    /**
     * Context must be a ContextWrapper or the cast throws; the app id comes from the license key.
     */
    private val storage = TagStorage(
            preference = KMMPreference(context as ContextWrapper),
            appId = context.ralsaVia_licenseKey,
            withDebugErrors = false,
            sdkVersion = "1.1.0",
            endpoint = endpoint
    )

    /**
     * Add tag the device.
     */
    suspend fun addTag(tag: Tag) = addTags(listOf(tag))

    /**
     * Delete tag data from the device.
     */
    suspend fun deleteTag(tag: Tag) = deleteTags(listOf(tag))

    /**
     * Add multiple tags to the device.
     */
    suspend fun addTags(tags: List<Tag>): Result<Unit> {
        val result = storage.tag(tags.map { it.toTag() })
        return if (result.isSuccess) {
            EZLog.i("Tags added $tags")
            // A broken-token response is still returned to the caller as success; only the token
            // is dropped.
            if (result.getOrThrow() == Response.BROKEN_TOKEN) {
                // Not possible to handel this case reliable
                // -> notify the consumer and delete the  fcm token, next app start token will be fetched
                EZLog.e("Invalid fcm token. Token will be updated on next app launch")
                Firebase.messaging.deleteToken()
            }
            Result.success(Unit)
        } else {
            EZLog.e("adding tags failed: ${result.exceptionOrNull()?.stackTraceToString()}")
            // Falls back to a generic exception when the failed result carries none, so the
            // failure always has a cause.
            Result.failure(result.exceptionOrNull() ?: RuntimeException("Unknown Exception"))
        }
    }


    /**
     * Delete multiple tags from the device.
     */
    suspend fun deleteTags(tags: List<Tag>): Result<Unit> {
        // Same outcome handling as addTags, including the broken-token case.
        val result = storage.delete(tags.map { it.toTag() })
        return if (result.isSuccess) {
            EZLog.i("Tags deleted $tags")
            if (result.getOrThrow() == Response.BROKEN_TOKEN) {
                // Not possible to handel this case reliable
                // -> notify the consumer and delete the  fcm token, next app start token will be fetched
                EZLog.e("Invalid fcm token. Token will be updated on next app launch")
                Firebase.messaging.deleteToken()
            }
            Result.success(Unit)
        } else {
            EZLog.e("Deleting tags failed: ${result.exceptionOrNull()?.stackTraceToString()}")
            Result.failure(result.exceptionOrNull() ?: RuntimeException("Unknown Exception"))
        }
    }


    internal suspend fun sync() {
        storage.synchronize()
    }
}

/**
 * Maps the public tag to the core model, keeping the sensitive flag.
 */
private fun Tag.toTag(): ConsumerTag {
    return ConsumerTag(key, value, isSensitive)
}
