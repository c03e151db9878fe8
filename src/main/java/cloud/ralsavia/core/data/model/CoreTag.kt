/*
 * A device tag as stored and sent to the backend, where TagStorage treats key as its identity.
 */
package cloud.ralsavia.core.data.model

import kotlinx.serialization.Serializable

@Serializable
data class CoreTag(
    val key: String?,
    val value: String?,
    val ttl: String?
)
