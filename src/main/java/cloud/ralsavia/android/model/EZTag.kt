/*
 * Serializable tag of key, value and ttl strings, each null by default, so absent fields still
 * decode.
 */
package cloud.ralsavia.android.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class EZTag(
    @SerialName("key")
    val key: String? = null,
    @SerialName("value")
    var value: String? = null,
    @SerialName("ttl")
    val ttl: String? = null
)
