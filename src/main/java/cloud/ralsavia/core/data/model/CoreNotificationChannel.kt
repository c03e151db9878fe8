package cloud.ralsavia.core.data.model

import kotlinx.serialization.Serializable

/**
 * A notification channel of the backend's list.
 */
@Serializable
data class CoreNotificationChannel(
    val identifier: String?,
    val name: String?
)
