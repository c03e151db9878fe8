/*
 * Handles the broadcast from a notification's delete intent, reading the Message it carries and
 * queuing a DISMISSED report for that batch.
 */
package cloud.ralsavia.android

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import cloud.ralsavia.android.message.Message
import cloud.ralsavia.core.data.model.Report
import cloud.ralsavia.core.data.model.ReportType

/**
 * Reports a dismissed notification.
 */
class NotificationsEventReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val message = intent.getSerializableExtra("MESSAGE") as? Message
        // Any other action, or an extra that is missing or not a Message, is ignored.
        if (intent.action == "NOTIFICATION_DISMISSED" && message != null) {
            RalsaVia.sendReport(Report(ReportType.DISMISSED, message.batchId))
        }
    }
}
