/*
 * Module-internal serializable record with a string type and, unlike Message, no notification id.
 */
package cloud.ralsavia.android.message

import kotlinx.serialization.Serializable

@Serializable
internal data class NotificationWrapper(
    val title: String,
    val body: String,
    val deeplink: String?,
    val type: String
)
