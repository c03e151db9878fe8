/*
 * Serializable notification content; deeplink and imageUrl are nullable, while title, body and
 * batchId are required.
 */
package cloud.ralsavia.android.message

import kotlinx.serialization.Serializable

@Serializable
data class NotificationWrapper(
    val title: String,
    val body: String,
    val deeplink: String?,
    val batchId: String,
    val imageUrl: String?
) {
}
