/*
 * Mutable settings: log level (default ALL), required channel configuration, optional endpoint.
 */
package cloud.ralsavia.android.config

data class Config(
    var logLevel: LogLevel = LogLevel.ALL,
    var notificationChannelConfig: NotificationChannelConfig,
    var endpoint: String? = null
)
