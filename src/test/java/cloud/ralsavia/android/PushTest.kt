/*
 * Delivers pushes straight to RalsaViaReceivePushService and checks the outcome: channel, text and
 * image of posted notifications, tap and dismiss intents, command handlers, dropped malformed
 * pushes and token updates. Posted notifications are read from Robolectric's NotificationManager
 * shadow, and reports from the test backend's device record.
 */
package cloud.ralsavia.android

import android.app.Notification
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import cloud.ralsavia.android.activity.TrampolineActivity
import cloud.ralsavia.android.handler.CommandHandler
import cloud.ralsavia.android.handler.NotificationHandler
import com.google.firebase.messaging.RemoteMessage
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class PushTest : SdkTestBase() {

    /**
     * JUnit makes a new instance for each test, so each test gets its own service.
     */
    private val service = Robolectric.setupService(RalsaViaReceivePushService::class.java)

    private val posted
        get() = shadowOf(notificationManager).allNotifications

    /**
     * Later pairs override the defaults, since map plus replaces equal keys; without an override,
     * batchId is batch-7.
     */
    private fun notificationPush(vararg fields: Pair<String, String>) = RemoteMessage(
        mapOf("type" to "NOTIFICATION", "title" to "Sale", "body" to "All shoes -20%", "batchId" to "batch-7") + fields
    )

    /**
     * Turns each report into "TYPE batchId", such as "DELIVERED batch-7", so lists compare as
     * plain strings.
     */
    private fun reports() = device.reports.map { it["type"]!!.jsonPrimitive.content + " " + it["batchId"]!!.jsonPrimitive.content }

    @Test
    fun aNotificationPushIsPostedOnItsCategoryChannelWithItsImageAndReportedDelivered() {
        // A local server on a free port serves the SDK's own bell.png, so the large icon comes
        // from a real download.
        val images = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            val png = File("src/main/res/drawable/bell.png").readBytes()
            createContext("/sale.png") { it.sendResponseHeaders(200, png.size.toLong()); it.responseBody.use { body -> body.write(png) } }
            start()
        }
        configureAndInit(channels = mapOf("news" to "News"))
        service.onMessageReceived(notificationPush("categoryId" to "news", "imageUrl" to "http://127.0.0.1:${images.address.port}/sale.png"))
        waitUntil("the notification") { posted.isNotEmpty() }
        // Stopped only once the notification is posted, after its image has been fetched.
        images.stop(0)
        val notification = posted.single()
        assertEquals("news", notification.channelId)
        assertEquals("Sale", notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("All shoes -20%", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        assertNotNull(notification.getLargeIcon())
        waitUntil("the DELIVERED report") { reports() == listOf("DELIVERED batch-7") }
    }

    @Test
    fun tappingANotificationReportsItOpenedAndOpensItsDeeplinkAndDismissingReportsIt() {
        configureAndInit()
        service.onMessageReceived(notificationPush("deeplink" to "shop://sale/7"))
        waitUntil("the notification") { posted.isNotEmpty() }
        val notification = posted.single()
        // Without a categoryId, the notification lands on the general channel.
        assertEquals("general", notification.channelId)

        // Replays the PendingIntent's saved intent into the trampoline, as a tap would.
        Robolectric.buildActivity(TrampolineActivity::class.java, shadowOf(notification.contentIntent).savedIntent).create()
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("shop://sale/7", opened.dataString)
        // Fires the delete intent as a swipe-away would, and the DISMISSED report awaited below
        // must follow from it.
        notification.deleteIntent.send()
        // Compared as a set, so the test does not depend on the order in which the three reports
        // reach the backend.
        waitUntil("the OPENED and DISMISSED reports") {
            reports().toSet() == setOf("DELIVERED batch-7", "OPENED batch-7", "DISMISSED batch-7")
        }
    }

    @Test
    fun tappingANotificationWithoutDeeplinkOpensTheAppWithItsBatchId() {
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        // Registers a launcher activity so that getLaunchIntentForPackage finds one under
        // Robolectric.
        shadowOf(app.packageManager).addResolveInfoForIntent(launcher, ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = app.packageName; name = "cloud.ralsavia.app.MainActivity" }
        })
        configureAndInit()
        service.onMessageReceived(notificationPush())
        waitUntil("the notification") { posted.isNotEmpty() }

        Robolectric.buildActivity(TrampolineActivity::class.java, shadowOf(posted.single().contentIntent).savedIntent).create()
        val opened = shadowOf(app).nextStartedActivity
        assertEquals("cloud.ralsavia.app.MainActivity", opened.component?.className)
        assertEquals("batch-7", opened.getStringExtra(NotificationHandler.BATCH_ID))
    }

    @Test
    fun aCommandPushReachesItsHandlerConverted() {
        val received = mutableListOf<String>()
        RalsaVia.setCommandHandler("greet", object : CommandHandler<String>() {
            override fun converter(json: String) = Json.parseToJsonElement(json).jsonObject["name"]!!.jsonPrimitive.content
            override fun handle(message: String) {
                received.add(message)
            }
        })
        service.onMessageReceived(RemoteMessage(mapOf("type" to "COMMAND", "command" to "greet", "data" to "{\"name\":\"Ada\"}")))
        // Checked right after the call without waiting, so the handler must run synchronously
        // inside onMessageReceived, even without init.
        assertEquals(listOf("Ada"), received)
    }

    @Test
    fun pushesOfAnUnknownTypeOrThatDontDecodeAreDropped() {
        configureAndInit()
        // An unknown type, a notification without a title and a push with no type, each expected
        // to be dropped.
        service.onMessageReceived(RemoteMessage(mapOf("type" to "SURVEY", "title" to "Sale")))
        service.onMessageReceived(RemoteMessage(mapOf("type" to "NOTIFICATION", "body" to "no title")))
        service.onMessageReceived(RemoteMessage(mapOf("title" to "no type")))
        // Runs any main-thread work the pushes queued, so a wrongly posted notification would be
        // seen by the check.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertTrue(posted.isEmpty())
    }

    @Test
    fun aNewTokenReachesTheConfiguredBackend() {
        configureAndInit()
        service.onNewToken("token-2")
        // tokens keeps earlier tokens, so the new one is checked as the last entry.
        waitUntil("the new token") { device.tokens.last() == "token-2" }
    }
}
