/*
 * Target of a tapped notification's content intent. It queues an OPENED report for the intent's
 * Message, starts a VIEW intent for the deeplink or else the app's launch intent, and finishes
 * without showing anything.
 */
package cloud.ralsavia.android.activity

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import cloud.ralsavia.android.RalsaVia
import cloud.ralsavia.android.handler.NotificationHandler
import cloud.ralsavia.android.message.Message
import cloud.ralsavia.core.data.model.Report
import cloud.ralsavia.core.data.model.ReportType

/**
 * The target of a tapped notification: reports it opened, then opens its deeplink, else the app.
 */
class TrampolineActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val message = intent.getSerializableExtra("MESSAGE") as? Message
        if (intent.getStringExtra("ACTION") == "NOTIFICATION_CLICKED" && message != null) {
            RalsaVia.sendReport(Report(ReportType.OPENED, message.batchId))
            val target = if (message.deeplink.isNullOrEmpty()) {
                // The launcher activity gets the batch id as an extra, and if the package has no
                // launch intent, nothing is started.
                packageManager.getLaunchIntentForPackage(packageName)?.putExtra(NotificationHandler.BATCH_ID, message.batchId)
            } else {
                Intent(Intent.ACTION_VIEW, Uri.parse(message.deeplink))
            }
            target?.let { startActivity(it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
        }
        // Finishes in every case, also when the action is wrong or the message is missing.
        finish()
    }
}
