package cloud.ralsavia.android

import android.content.Context
import android.content.ContextWrapper

import cloud.ralsavia.core.TagStorage
import cloud.ralsavia.core.http.Response
import cloud.ralsavia.core.http.Result
import cloud.ralsavia.core.model.ConsumerTag
import cloud.ralsavia.core.preference.KMMPreference

import com.google.firebase.ktx.Firebase
import com.google.firebase.messaging.ktx.messaging

/**
 * API to add or remove user tags
 */
class Tags internal constructor(
    context: Context,
    debugEndpoint:String?
) {
    private val storage: TagStorage

    init {
        // Throws ClassCastException unless context is a ContextWrapper; Application and Activity
        // both qualify.
        val preference = KMMPreference(context as ContextWrapper)
        val accessToken = context.ralsaVia_licenseKey
        storage = TagStorage(preference, accessToken, false, "1.3.1", debugEndpoint)
    }

    /**
     * Add a single tag to the user
     * @param ezTag A consumer tag
     */
    suspend fun addTag(ezTag: ConsumerTag): Result<Unit>{
        // Wraps the tag in a one-element list, so single and bulk adds share the same logging and
        // error handling.
        return addTags(listOf(ezTag))
    }

    /**
     * Delete a single tag from the user
     * @param ezTag A consumer tag
     */
    suspend fun deleteTag(ezTag: ConsumerTag):Result<Unit>{
        return deleteTags(listOf(ezTag))
    }

    /**
     * Add a list of tags to the user
     * @param ezTags A List of consumer tags
     */
    suspend fun addTags(ezTags: List<ConsumerTag>): Result<Unit>{
        val response = storage.tag(ezTags)
        return if(response.isSuccess){
            EZLog.i("Tags added $ezTags")
            // BROKEN_TOKEN still yields success for the caller; only the FCM token is deleted, and
            // the returned Task is not awaited.
            if(response.getOrThrow() == Response.BROKEN_TOKEN){
                EZLog.e("Invalid fcm token. Token will be updated on next app launch")
                Firebase.messaging.deleteToken()
            }
            Result.success(Unit)
        }else{
            EZLog.e("adding tags failed: ${response.exceptionOrNull()?.stackTraceToString()}")
            // Falls back to a RuntimeException so the failure always carries a Throwable, even
            // when the response holds none.
            return Result.failure(response.exceptionOrNull() ?: RuntimeException("Unknown Exception"))
        }
    }

    /**
     * Delete a list of tags from the user
     * @param ezTags A List of consumer tags
     */
    suspend fun deleteTags(ezTags:List<ConsumerTag>):Result<Unit>{
        val response = storage.delete(ezTags)
        return if(response.isSuccess){
            EZLog.i("Tags deleted $ezTags")
            // Same BROKEN_TOKEN handling as in addTags.
            if(response.getOrThrow() == Response.BROKEN_TOKEN){
                EZLog.e("Invalid fcm token. Token will be updated on next app launch")
                Firebase.messaging.deleteToken()
            }
            Result.success(Unit)
        }else{
            EZLog.e("Deleting tags failed: ${response.exceptionOrNull()?.stackTraceToString()}")
            // Same exception fallback as in addTags.
            return Result.failure(response.exceptionOrNull() ?: RuntimeException("Unknown Exception"))
        }
    }

    fun getSavedTags(): List<ConsumerTag>{
        return storage.getSavedTags()
    }

    internal suspend fun synchronize(){
        storage.synchronize()
    }
}
