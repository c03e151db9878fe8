/*
 * Channel id, display name and drawable icon for notifications, each with a default.
 */
package cloud.ralsavia.android.config

import androidx.annotation.DrawableRes

import cloud.ralsavia.android.R

data class NotificationChannelConfig(
    var channelId: String = "ChannelId",
    var channelName: String = "Benachrichtigungen",
    @DrawableRes var icon: Int = R.drawable.bell
)
