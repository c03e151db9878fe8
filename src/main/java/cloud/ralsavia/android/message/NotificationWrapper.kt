/*
 * Holds one notification's fields as an immutable value that kotlinx.serialization can encode and
 * decode.
 */
package cloud.ralsavia.android.message

import kotlinx.serialization.Serializable

@Serializable
data class NotificationWrapper(
    val title: String,
    val body: String,
    val deeplink: String?,
    val batchId: String,
    val imageUrl: String?,
    val customData: String?,
    val categoryId: String?,
)
