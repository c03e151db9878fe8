/*
 * Turns an incoming NotificationWrapper into a Message and posts it as a system notification. On
 * Android O and later, a channel is registered before each post. The notification is built inside
 * a main-dispatcher coroutine, because loading an optional image with Coil suspends. The tap
 * action comes from one of three sources: a caller-supplied deeplink handler, a default
 * ACTION_VIEW intent, or the app's launch intent carrying the batch id. All PendingIntents share
 * one atomic request-code counter. A delivered report is sent just before the notification is
 * posted, using the batchId hash as the notification id.
 */
package cloud.ralsavia.android.handler

import android.Manifest
import android.annotation.SuppressLint
import android.app.Application
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Build
import android.os.SystemClock
import androidx.annotation.DrawableRes
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import cloud.ralsavia.android.EZLog
import cloud.ralsavia.android.RalsaVia
import cloud.ralsavia.android.R
import cloud.ralsavia.android.message.Message
import cloud.ralsavia.android.message.NotificationWrapper
import cloud.ralsavia.core.data.model.Report
import cloud.ralsavia.core.data.model.ReportType
import coil.Coil
import coil.request.ImageRequest
import com.kirich1409.androidnotificationdsl.NotificationBuilder
import com.kirich1409.androidnotificationdsl.NotificationPriority
import com.kirich1409.androidnotificationdsl.channels.NotificationChannels
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Manages the handling of notifications.
 */
internal class NotificationHandler(
    private val context: Application,
    private val channelId: String = "ChannelId",
    private val channelName: String = "ChannelName",
    @DrawableRes private val smallIcon: Int = R.drawable.bell,
) {

    /**
     * Set only by the secondary constructor; while null, deeplinks go through
     * createDefaultDeeplinkHandler.
     */
    private var deeplinkHandler: ((deeplink: String) -> PendingIntent)? = null
    /**
     * Seeded from elapsed realtime truncated to Int, so codes differ between process runs. For
     * example, a seed of 5000 gives request codes 5001, 5002 and so on.
     */
    private val requestCodeProvider = AtomicInteger(SystemClock.elapsedRealtime().toInt())

    /**
     * Has no defaults, so a caller supplying a deeplink handler must also pass the channel id,
     * channel name and icon explicitly.
     */
    constructor(
        context: Application,
        channelId: String,
        channelName: String,
        @DrawableRes smallIcon: Int,
        deeplinkHandler: (deeplink: String) -> PendingIntent
    ) : this(context, channelId, channelName, smallIcon) {
        this.deeplinkHandler = deeplinkHandler
    }

    /**
     * Invokes the [handle] method to process a notification.
     *
     * @param notification The notification to be processed.
     */
    internal operator fun invoke(notification: NotificationWrapper) {
        // Being an operator, this lets callers write handler(notification); conversion always
        // happens before handle.
        handle(convert(notification))
    }

    private fun convert(input: NotificationWrapper): Message {
        return Message(input.title, input.body, input.deeplink, input.batchId, input.imageUrl)
    }

    /**
     * Handles the processing of a notification.
     *
     * @param messageInput The notification to be processed.
     */
    @SuppressLint("MissingPermission")
    private fun handle(messageInput: Message) {

        // Channels only exist from O. The channel is registered on every call, so it exists before
        // the builder references channelId.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationChannels = NotificationChannels().apply {
                channel(channelId, channelName)
            }
            with(NotificationManagerCompat.from(context)) {
                createNotificationChannels(notificationChannels.channels)
                // Channels nested in groups are created as well as top-level ones, then the groups
                // themselves are registered.
                notificationChannels.groups.forEach { createNotificationChannels(it.channels) }
                createNotificationChannelGroups(notificationChannels.groups)
            }
        }

        val mainScope = CoroutineScope(Dispatchers.Main)
        // A new scope is created per message; the builder block below runs inside it because
        // getBitmapFromUrl suspends.
        mainScope.launch {
            val notificationBuilder =
                NotificationBuilder(
                    context, channelId, smallIcon
                ).apply {
                    setContentTitle(messageInput.title)
                    setContentText(messageInput.body)
                    setPriority(NotificationPriority.HIGH)

                    val imageUrl = messageInput.imageUrl
                    // A null or empty URL falls back to expandable big-text style repeating the
                    // title and body.
                    if (imageUrl.isNullOrEmpty()) {
                        setStyle(
                            NotificationCompat.BigTextStyle()
                                .bigText(messageInput.body)
                                .setBigContentTitle(messageInput.title)
                        )
                    } else {
                        val imageBitmap = getBitmapFromUrl(imageUrl, context)
                        // If the image fails to load or is not a bitmap, no style or large icon is
                        // set and the notification shows only title and text.
                        if (imageBitmap != null) {
                            setLargeIcon(imageBitmap)
                            // bigLargeIcon(null) hides the large icon in the expanded view so the
                            // picture is not shown twice.
                            setStyle(
                                NotificationCompat.BigPictureStyle()
                                    .bigPicture(imageBitmap)
                                    .bigLargeIcon(null)
                            )
                        }
                    }

                    val deeplink = messageInput.deeplink
                    if (!deeplink.isNullOrEmpty()) {
                        // A caller-supplied handler takes precedence; the default ACTION_VIEW
                        // intent is used only when none was given.
                        val pendingIntent =
                            deeplinkHandler?.invoke(deeplink) ?: createDefaultDeeplinkHandler(
                                deeplink
                            )
                        setContentIntent(pendingIntent)
                    } else {
                        // With no deeplink, tapping opens the app's launch activity with the batch
                        // id extra and CLEAR_TOP. Any exception is logged and the notification is
                        // still posted without a tap action.
                        try {
                            val packageManager = context.packageManager
                            var launchIntent =
                                packageManager.getLaunchIntentForPackage(context.packageName)
                            launchIntent = launchIntent?.apply {
                                putExtra(BATCH_ID, messageInput.batchId)
                            }
                            launchIntent =
                                launchIntent?.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                            setContentIntent(
                                PendingIntent.getActivity(
                                    context,
                                    generatePendingIntentRequestCode(),
                                    launchIntent,
                                    PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_IMMUTABLE
                                )
                            )
                        } catch (ex: Exception) {
                            EZLog.e(ex.stackTraceToString())
                        }
                    }

                }

            val notification = notificationBuilder.build()
            val notificationManager = NotificationManagerCompat.from(context)
            // The report goes out before notify, so it reflects permission state rather than
            // whether display succeeded.
            sendDeliveredReport(messageInput, context)
            // Using batchId as the notification ID
            notificationManager.notify(messageInput.batchId.hashCode(), notification)
        }
    }

    /**
     * Sends a delivered report for the message if the notification permission is granted.
     *
     * @param message The message that has been delivered.
     * @param context The application context where the message has been delivered.
     */
    private fun sendDeliveredReport(message: Message, context: Application) {
        // POST_NOTIFICATIONS is a runtime permission from TIRAMISU; below that the report is sent
        // without any permission check.
        val isNotificationPermissionGranted = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // On TIRAMISU and later, the report is sent only when POST_NOTIFICATIONS is granted;
            // otherwise only a debug line is logged.
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED
        } else {
            true
        }
        if (isNotificationPermissionGranted)
        {
            val report = Report(ReportType.DELIVERED, message.batchId)
            RalsaVia.sendReport(report)
        } else {
            EZLog.d("Message delivered but permission denied")
        }
    }

    private suspend fun getBitmapFromUrl(imageUrl: String, context: Application): Bitmap? {
        EZLog.i(imageUrl)
        val request = ImageRequest.Builder(context)
            .data(imageUrl)
            .build()

        val imageLoader = Coil.imageLoader(context)
        val result = imageLoader.execute(request)
        // A failed request or any non-BitmapDrawable result yields null through the safe cast.
        return (result.drawable as? BitmapDrawable)?.bitmap
    }

    /**
     * Creates a default [PendingIntent] to handle deeplinks.
     *
     * @param deeplink The deeplink to be handled.
     * @return The created [PendingIntent].
     */
    private fun createDefaultDeeplinkHandler(deeplink: String): PendingIntent {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(deeplink))
        val immutableFlag = PendingIntent.FLAG_IMMUTABLE
        val updateCurrentFlag = PendingIntent.FLAG_UPDATE_CURRENT
        // Combined with a fresh request code on each call, UPDATE_CURRENT only overwrites extras
        // if a code ever repeats.
        val flags = immutableFlag or updateCurrentFlag
        return PendingIntent.getActivity(
            context,
            generatePendingIntentRequestCode(),
            intent,
            flags
        )
    }

    /**
     * incrementAndGet is atomic, so concurrent posts get distinct request codes and their
     * PendingIntents don't collide.
     */
    private fun generatePendingIntentRequestCode() = requestCodeProvider.incrementAndGet()

    companion object {
        // Extra key under which the launch intent carries the message's batch id.
        internal const val BATCH_ID = "batchId"
    }
}
