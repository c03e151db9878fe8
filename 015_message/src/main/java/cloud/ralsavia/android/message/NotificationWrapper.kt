/*
 * Carries a notification's title, body, batch id and optional deeplink, image URL and custom data.
 */
package cloud.ralsavia.android.message

import kotlinx.serialization.Serializable

/**
 * Kotlinx serialization encodes and decodes these fields by their property names.
 */
@Serializable
data class NotificationWrapper(
    val title: String,
    val body: String,
    val deeplink: String?,
    val batchId: String,
    val imageUrl: String?,
    val customData: String?,
)
