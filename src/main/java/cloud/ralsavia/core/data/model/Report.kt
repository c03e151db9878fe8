package cloud.ralsavia.core.data.model

import kotlinx.serialization.Serializable

/**
 * What became of the notification of batch [batchId].
 */
@Serializable
data class Report(
    val type: ReportType,
    val batchId: String
)

enum class ReportType {
    DELIVERED,
    OPENED,
    DISMISSED
}
