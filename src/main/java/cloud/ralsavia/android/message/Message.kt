/*
 * Holds a message's required title, body and batch id; the other fields are optional and default
 * to null.
 */
package cloud.ralsavia.android.message

import kotlinx.serialization.Serializable

/**
 * Both kotlinx serialization and java.io.Serializable can encode this class.
 */
@Serializable
data class Message(
    val title: String,
    val body: String,
    val deeplink: String? = null,
    val batchId: String,
    val imageUrl: String? = null,
    val customData: String? = null,
    val categoryId: String? = null
): java.io.Serializable {
}
