package cloud.ralsavia.android.handler

import android.annotation.SuppressLint
import android.app.Application
import android.app.PendingIntent
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.os.SystemClock

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

import cloud.ralsavia.android.EZLog
import cloud.ralsavia.android.RalsaVia
import cloud.ralsavia.android.NotificationsEventReceiver
import cloud.ralsavia.android.activity.TrampolineActivity
import cloud.ralsavia.android.config.NotificationChannelConfig
import cloud.ralsavia.android.message.Message
import cloud.ralsavia.android.message.NotificationWrapper
import cloud.ralsavia.core.data.model.Report
import cloud.ralsavia.core.data.model.ReportType
import cloud.ralsavia.core.exceptions.ExceptionHandler

import coil.Coil
import coil.ImageLoader
import coil.request.ImageRequest

import java.util.concurrent.atomic.AtomicInteger

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Handler class for displaying push notifications.
 *
 * This class handles the construction and display of push notifications received by the app.
 *
 * @property context [Application] context for accessing application-level resources.
 * @property notificationChannelConfig Configuration for the notification channel.
 */
internal class NotificationHandler(
    private val context: Application,
    private val notificationChannelConfig: NotificationChannelConfig,
) {

    /**
     * Counter for generating unique request codes.
     *
     * This ensures that each pending intent created from a notification has a unique identifier,
     * preventing Android from sharing or reusing intents across different notifications.
     */
    private val requestCodeProvider = AtomicInteger(SystemClock.elapsedRealtime().toInt())

    /**
     * Key name for the batch id.
     */
    companion object {
        const val BATCH_ID = "batchId"
    }

    /**
     * Handles incoming notifications by processing them.
     *
     * This is the main entry point for the class, which calls helper methods to convert the notification and handle it.
     *
     * @param notification The incoming notification to handle.
     */
    internal fun invoke(notification: NotificationWrapper) =
        handle(message = notification.convert())

    /**
     * Converts a [NotificationWrapper] object into a [Message] object.
     *
     * @return A [Message] object representing the notification.
     */
    private fun NotificationWrapper.convert(): Message {
        return Message(
            title = title,
            body = body,
            deeplink = deeplink,
            batchId = batchId,
            imageUrl = imageUrl,
            customData = customData,
            categoryId = categoryId
        )
    }

    /**
     * Displays the push notification on the device.
     *
     * This method builds a notification and displays it using the system notification manager.
     *
     * @param message The incoming notification to display.
     */
    @SuppressLint("MissingPermission")
    private fun handle(message: Message) {
        // A message's categoryId, when present, takes precedence over the configured channel id.
        val channelId = message.categoryId ?: notificationChannelConfig.channelId

        EZLog.d("Incoming notification on channel $channelId")

        // Runs on the main dispatcher so the image download can be awaited before posting. handle
        // itself returns at once.
        CoroutineScope(Dispatchers.Main).launch {
            val notificationBuilder = NotificationCompat.Builder(context, channelId)
                .setContentTitle(message.title)
                .setContentText(message.body)
                .setSmallIcon(notificationChannelConfig.icon)
                .setAutoCancel(true)

            // A null or empty URL counts as no image and gets the big text style. If the image
            // cannot be loaded, no style is set at all.
            if (!message.imageUrl.isNullOrEmpty()) {
                val bitmap = getBitmapFromUrl(message.imageUrl, context)
                bitmap?.let {
                    notificationBuilder
                        .setLargeIcon(it)
                        .setStyle(bigPictureStyle(it))
                }
            } else {
                notificationBuilder.setStyle(bigTextStyle(message))
            }

            // If building an intent fails, the error is reported and the notification is still
            // posted. It may then lack a click or dismiss action.
            try {
                notificationBuilder
                    .setContentIntent(getClickedIntent(context, message))
                    .setDeleteIntent(getDismissedIntent(context, message))
            } catch (e: Exception) {
                ExceptionHandler.handleException(e)
                EZLog.d(e.stackTraceToString())
            }

            // DELIVERED is reported before the notification is posted, so it is sent even if
            // posting then fails.
            RalsaVia.sendReport(
                Report(
                    ReportType.DELIVERED,
                    message.batchId
                )
            )

            // The notification id comes from batchId, so a later message with the same batchId
            // replaces the earlier one.
            NotificationManagerCompat.from(context)
                .notify(message.batchId.hashCode(), notificationBuilder.build())
        }
    }

    /**
     * Creates a [NotificationCompat.BigTextStyle] for long text content.
     *
     * @param message The message containing the notification content.
     * @return A configured [NotificationCompat.BigTextStyle] object.
     */
    private fun bigTextStyle(message: Message): NotificationCompat.BigTextStyle =
        NotificationCompat.BigTextStyle()
            .bigText(message.body)

    /**
     * Creates a [NotificationCompat.BigPictureStyle] for images.
     *
     * @param bitmap The [Bitmap] to display as the large image.
     * @return A configured [NotificationCompat.BigPictureStyle] object.
     */
    private fun bigPictureStyle(bitmap: Bitmap): NotificationCompat.BigPictureStyle =
        NotificationCompat.BigPictureStyle()
            .bigPicture(bitmap)
            .bigLargeIcon(null)

    /**
     * Creates a [PendingIntent] to be triggered when the notification is clicked.
     *
     * @param context The application context.
     * @param message The message associated with the notification.
     * @return A [PendingIntent] for handling notification clicks.
     */
    private fun getClickedIntent(context: Application, message: Message): PendingIntent {
        // The message travels as an extra, so Message must be Parcelable or Serializable.
        val intent = Intent(context, TrampolineActivity::class.java).apply {
            putExtra("ACTION", "NOTIFICATION_CLICKED")
            putExtra("MESSAGE", message)
        }

        // A fresh request code keeps this PendingIntent from matching, and overwriting, one from
        // another notification. ONE_SHOT makes it usable once. IMMUTABLE stops the receiver from
        // changing its extras.
        return PendingIntent.getActivity(
            context,
            requestCode(),
            intent,
            PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_IMMUTABLE
        )
    }

    /**
     * Creates a [PendingIntent] to be triggered when the notification is dismissed.
     *
     * @param context The application context.
     * @param message The message associated with the notification.
     * @return A [PendingIntent] for handling notification dismissals.
     */
    private fun getDismissedIntent(context: Application, message: Message): PendingIntent {
        // The action string lets the receiver tell dismissals apart from other broadcasts.
        val intent = Intent(context, NotificationsEventReceiver::class.java).apply {
            action = "NOTIFICATION_DISMISSED"
            putExtra("MESSAGE", message)
        }

        // Uses its own request code, separate from the click intent of the same notification.
        return PendingIntent.getBroadcast(
            context,
            requestCode(),
            intent,
            PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_IMMUTABLE
        )
    }

    /**
     * Retrieves the bitmap image from a given URL.
     *
     * This method uses Coil's image loader to fetch the image from the provided URL.
     *
     * @param imageUrl The URL of the image to load.
     * @param context The application context.
     * @return The [Bitmap] of the loaded image or null if no bitmap drawable was loaded.
     */
    private suspend fun getBitmapFromUrl(imageUrl: String, context: Application): Bitmap? {
        EZLog.i(imageUrl)
        val request = ImageRequest.Builder(context)
            .data(imageUrl)
            .build()

        val imageLoader: ImageLoader = Coil.imageLoader(context)
        val result = imageLoader.execute(request)

        // Anything other than a BitmapDrawable, including a failed load, gives null.
        return (result.drawable as? BitmapDrawable)?.bitmap
    }

    /**
     * Increments and returns the next unique request code.
     *
     * @return A unique request code.
     */
    private fun requestCode(): Int = requestCodeProvider.incrementAndGet()
}
