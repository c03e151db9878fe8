/*
 * Turns an incoming notification payload into a posted Android notification. invoke maps the
 * wrapper to a Message stamped with the next id from a shared atomic counter, then handle
 * registers the channel, builds the notification and posts it under that id. The tap action comes
 * from the deeplink handler given to the secondary constructor if there is one, otherwise from an
 * ACTION_VIEW intent for the deeplink. With no deeplink, the app's launch intent is used instead.
 */
package cloud.ralsavia.android.handler

import android.annotation.SuppressLint
import android.app.Application
import android.app.PendingIntent
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.SystemClock
import android.util.Log
import androidx.annotation.DrawableRes
import androidx.core.app.NotificationManagerCompat
import cloud.ralsavia.android.R
import cloud.ralsavia.android.message.Message
import cloud.ralsavia.android.message.NotificationWrapper
import cloud.ralsavia.android.model.Tag
import com.kirich1409.androidnotificationdsl.NotificationBuilder
import com.kirich1409.androidnotificationdsl.NotificationPriority
import com.kirich1409.androidnotificationdsl.channels.NotificationChannels
import java.util.concurrent.atomic.AtomicInteger

internal class NotificationHandler(
    private val context: Application,
    private val channelId: String = "ChannelId",
    private val channelName: String = "ChannelName",
    @DrawableRes private val smallIcon: Int = R.drawable.bell,
) {
    /**
     * Stays null unless the secondary constructor is used; while null, deeplinks go through
     * createDefaultDeeplinkHandler.
     */
    private var deeplinkHandler: ((String) -> PendingIntent)? = null

    /**
     * Gives each notification its own id, so a new one doesn't replace the one shown before.
     */
    private val notificationIdProvider = AtomicInteger(SystemClock.elapsedRealtime().toInt())

    constructor(
        context: Application,
        channelId: String,
        channelName: String,
        @DrawableRes smallIcon: Int,
        deeplinkHandler: (String) -> PendingIntent,
    ) : this(context, channelId, channelName, smallIcon) {
        this.deeplinkHandler = deeplinkHandler
    }

    operator fun invoke(tags: List<Tag>, notification: NotificationWrapper) {
        handle(tags, convert(notification))
    }

    /**
     * incrementAndGet makes each call take a new id; a counter seeded with 5000 gives 5001, then
     * 5002.
     */
    private fun convert(input: NotificationWrapper): Message =
        Message(input.title, input.body, input.deeplink, notificationIdProvider.incrementAndGet())

    @SuppressLint("MissingPermission")
    private fun handle(tags: List<Tag>, message: Message) {
        // you need to add at least one channel before you can sent a notification
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Runs on every notification; creating a channel whose id already exists does not make
            // a duplicate.
            val channels = NotificationChannels().apply {
                channel(channelId, channelName)
            }
            with(NotificationManagerCompat.from(context)) {
                createNotificationChannels(channels.channels)
                channels.groups.forEach { group -> createNotificationChannels(group.channels) }
                createNotificationChannelGroups(channels.groups)
            }
        }

        val builder = NotificationBuilder(
            context,
            channelId,
            smallIcon,
        ).apply {
            contentTitle = message.title
            contentText = message.body
            priority = NotificationPriority.HIGH
            // A custom handler takes precedence; the default ACTION_VIEW intent is built only when
            // no handler was supplied.
            if (message.deeplink != null) {
                contentIntent =
                    deeplinkHandler?.invoke(message.deeplink) ?: createDefaultDeeplinkHandler(
                        message.deeplink
                    )
            } else {
                // getLaunchIntentForPackage returns null for a package with no launcher activity;
                // any exception here is logged and the notification still posts, just without a
                // tap action.
                try {
                    val launchIntent =
                        context.packageManager.getLaunchIntentForPackage(context.packageName)
                    // FLAG_IMMUTABLE is required when targeting Android 12 and above; request code
                    // 100 is shared with the deeplink path.
                    contentIntent =
                        PendingIntent.getActivity(
                            context,
                            100,
                            launchIntent,
                            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
                        )
                } catch (e: Exception) {
                    Log.e("error", e.stackTraceToString())
                }
            }
        }
        val notification = builder.build()
        val notificationManager = NotificationManagerCompat.from(context)
        // Because each message has its own id, this adds a new notification instead of replacing
        // an earlier one.
        notificationManager.notify(message.notificationId, notification)
    }

    /**
     * The system resolves whichever activity can view the parsed URI, so a web URI opens in a
     * browser.
     */
    private fun createDefaultDeeplinkHandler(string: String): PendingIntent {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(string))
        val pendingIntent = PendingIntent.getActivity(
            context,
            100,
            intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        return pendingIntent
    }
}
