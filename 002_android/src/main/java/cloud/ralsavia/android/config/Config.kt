/*
 * Mutable settings for log level, notification channel, icon and endpoint.
 */
package cloud.ralsavia.android.config

import androidx.annotation.DrawableRes

/**
 * Only logLevel has a default (NONE), and endpoint may be null.
 */
data class Config(var logLevel: LogLevel=LogLevel.NONE,var channelId: String,var channelName:String,@DrawableRes var icon:Int,var endpoint: String ?)
