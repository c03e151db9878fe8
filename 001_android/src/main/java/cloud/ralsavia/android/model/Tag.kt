/*
 * Defines a key-value tag that kotlinx.serialization can encode and decode.
 */
package cloud.ralsavia.android.model

import kotlinx.serialization.Serializable

/**
 * Because isSensitive has a default, decoded input may omit it and it becomes false.
 */
@Serializable
data class Tag(
    val key: String,
    val value: String,
    val isSensitive: Boolean = false
)
