/*
 * Serializable command record with a name, a type and data.
 */
package cloud.ralsavia.android.message

import kotlinx.serialization.Serializable

@Serializable
data class CommandWrapper(
    val data: String,
    val command: String,
    val type: String,
)
