/*
 * Serializable message; omitted deeplink and notificationId default to null and zero.
 */
package cloud.ralsavia.android.message

import kotlinx.serialization.Serializable

@Serializable
data class Message(
    val title: String,
    val body: String,
    val deeplink: String? = null,
    val notificationId: Int = 0x0
)
