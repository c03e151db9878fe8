package cloud.ralsavia.android.handler

import android.annotation.SuppressLint
import android.app.Application
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.os.Build
import android.os.SystemClock
import androidx.annotation.DrawableRes
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import cloud.ralsavia.android.EZLog
import cloud.ralsavia.android.RalsaVia
import cloud.ralsavia.android.NotificationClickedBroadcastReceiver
import cloud.ralsavia.android.R
import cloud.ralsavia.android.message.Message
import cloud.ralsavia.android.message.NotificationWrapper
import cloud.ralsavia.core.model.Report
import cloud.ralsavia.core.model.ReportType
import coil.imageLoader
import coil.request.ImageRequest
import com.kirich1409.androidnotificationdsl.NotificationBuilder
import com.kirich1409.androidnotificationdsl.NotificationPriority
import com.kirich1409.androidnotificationdsl.channels.NotificationChannels
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.util.concurrent.atomic.AtomicInteger

/**
 * Handles incoming notifications and displays them to the user.
 *
 *
 * **Example:**
 * ```
 * val notificationHandler = NotificationHandler(  \
 *      context = application, \
 *      channelId = "yourChannelId",  \
 *      channelName = "yourChannelName",  \
 *      small icon. default is R.drawable.bell) {
 *          deeplink -> buildDeepLinkPendingIntent(deeplink,application) \
 *      }
 * ```
 *
 */
class NotificationHandler(
	private val context: Application,
	private val channelId: String = "ChannelId",
	private val channelName: String = "ChannelName",
	@DrawableRes private val smallIcon: Int = R.drawable.bell,
) {

	/**
	 * Stays null when the primary constructor is used.
	 */
	private var deeplinkHandler: ((String) -> PendingIntent)? = null

	/**
	 * Gives each click intent its own request code, so notifications don't share one PendingIntent.
	 */
	private val requestCodeProvider = AtomicInteger(SystemClock.elapsedRealtime().toInt())

	/**
	 * Secondary constructor for the NotificationHandler class.
	 *
	 * @param context The context of the application.
	 * @param channelId The ID of the notification channel.
	 * @param channelName The name of the notification channel.
	 * @param smallIcon The resource ID of the small icon for the notification.
	 * @param deeplinkHandler A lambda function to handle deeplinks. Takes a string (deeplink) and returns a PendingIntent.
	 */
	constructor(
		context: Application,
		channelId: String,
		channelName: String,
		@DrawableRes smallIcon: Int,
		deeplinkHandler: ((String) -> PendingIntent),
	) : this(context, channelId, channelName, smallIcon) {
		this.deeplinkHandler = deeplinkHandler
	}

	/**
	 * Invokes the handling of a notification.
	 *
	 * @param notification The notification to be handled.
	 */
	internal operator fun invoke(notification: NotificationWrapper) {
		handle(convert(notification))
	}

	/**
	 * Converts a NotificationWrapper to a Message object.
	 *
	 * @param input The NotificationWrapper to be converted.
	 * @return The converted Message object.
	 */
	private fun convert(input: NotificationWrapper): Message {
		return Message(
			input.title,
			input.body,
			input.deeplink,
			input.batchId,
			input.imageUrl,
		)
	}

	/**
	 * Handles the display of a message as a notification.
	 *
	 * @param message The message to be displayed as a notification.
	 */
	@SuppressLint("MissingPermission")
	private fun handle(message: Message) {
		// Notification channels exist only from API 26, so older devices skip channel setup.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
			val channels = NotificationChannels().apply {
				channel(channelId, channelName)
			}
			val manager = NotificationManagerCompat.from(context)

			manager.createNotificationChannels(channels.channels)

			channels.groups.forEach { group ->
				manager.createNotificationChannels(group.channels)
			}

			manager.createNotificationChannelGroups(channels.groups)
		}
		// The builder block calls the suspending image fetch, so it runs inside this coroutine;
		// notify happens only after the image has loaded or failed.
		CoroutineScope(Dispatchers.Main).launch {
			val builder = NotificationBuilder(context, channelId, smallIcon).apply {
				contentTitle = message.title
				contentText = message.body
				priority = NotificationPriority.HIGH
				// With no image URL, or when no bitmap is obtained, the notification is posted as
				// plain text.
				if (!message.imageUrl.isNullOrEmpty()) {
					val bitmap = getBitmapFromUrl(message.imageUrl, context)
					if (bitmap != null) {
						largeIcon = bitmap
						// Clearing the big large icon keeps the picture from appearing twice when
						// the notification is expanded.
						style = NotificationCompat.BigPictureStyle().bigPicture(bitmap).bigLargeIcon(null)
					}
				}
				// If the click intent cannot be built, the error is logged and the notification is
				// still posted without a content intent.
				try {
					val broadcastIntent = Intent(context, NotificationClickedBroadcastReceiver::class.java)
					broadcastIntent.putExtra(BATCH_ID, message.batchId)
					broadcastIntent.putExtra(DEEPLINK, message.deeplink)
					broadcastIntent.setAction(RALSAVIA_CLICK_ACTION)
					contentIntent = createBroadcastPendingIntent(broadcastIntent)
				} catch (e: Exception) {
					EZLog.e(e.stackTraceToString())
				}
			}
			val notification = builder.build()
			val manager = NotificationManagerCompat.from(context)
			// The delivered report is sent before the notification is posted.
			sendDeliveredReport(message, context)
			// The ID comes from batchId, so a second message with the same batchId replaces the
			// earlier notification.
			manager.notify(message.batchId.hashCode(), notification)
		}
	}

	/**
	 * Sends a report indicating that a message has been delivered.
	 *
	 * @param message The message that has been delivered.
	 * @param context The context of the application.
	 */
	private fun sendDeliveredReport(message: Message, context: Application) {
		// POST_NOTIFICATIONS is a runtime permission only from API 33; below that, delivery counts
		// as permitted.
		val notificationPermissionGranted =
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
				ContextCompat.checkSelfPermission(
					context,
					android.Manifest.permission.POST_NOTIFICATIONS,
				) == PackageManager.PERMISSION_GRANTED
			} else {
				true
			}
		if (notificationPermissionGranted) {
			val report = Report(ReportType.DELIVERED, message.batchId)
			RalsaVia.sendReport(report)
		} else {
			EZLog.d("Message delivered but permission denied")
		}
	}

	/**
	 * Creates a PendingIntent for a broadcast with the specified intent.
	 *
	 * @param broadcastIntent The intent for the broadcast.
	 * @return The PendingIntent for the broadcast.
	 */
	private fun createBroadcastPendingIntent(broadcastIntent: Intent): PendingIntent {
		// FLAG_IMMUTABLE sets the mutability explicitly, which Android 12 and later require for
		// every PendingIntent. A fresh request code keeps each notification's batch id and deeplink.
		return PendingIntent.getBroadcast(
			context,
			requestCodeProvider.incrementAndGet(),
			broadcastIntent,
			PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
		)
	}

	/**
	 * Fetches an image from a URL and converts it to a Bitmap.
	 *
	 * @param imageUrl The URL of the image.
	 * @param context The context of the application.
	 * @return The Bitmap representation of the image, or null if the image retrieval fails.
	 */
	private suspend fun getBitmapFromUrl(imageUrl: String, context: Application): Bitmap? {
		EZLog.i(imageUrl)

		val request = ImageRequest.Builder(context)
			.data(imageUrl)
			.build()

		val loader = context.imageLoader

		// execute suspends until loading ends; a failed load or any non-bitmap drawable yields
		// null.
		return when (val result = loader.execute(request).drawable) {
			is BitmapDrawable -> result.bitmap
			else -> null
		}
	}

	companion object {
		/**
		 * Action and extra keys put on the click broadcast intent.
		 */
		const val RALSAVIA_CLICK_ACTION = "RALSAVIA_CLICK_ACTION"
		const val BATCH_ID = "batchId"
		const val DEEPLINK = "DEEPLINK"
	}
}
