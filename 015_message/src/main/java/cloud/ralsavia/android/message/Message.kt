/*
 * Holds one message's text, batch id and optional link, image and extra data, serializable by both
 * kotlinx.serialization and Java serialization.
 */
package cloud.ralsavia.android.message

import kotlinx.serialization.Serializable

/**
 * Fields with null defaults are optional when decoded; title, body and batchId must be present.
 */
@Serializable
internal data class Message(
    val title: String,
    val body: String,
    val deeplink: String? = null,
    val batchId: String,
    val imageUrl: String? = null,
    val customData: String? = null
) : java.io.Serializable
