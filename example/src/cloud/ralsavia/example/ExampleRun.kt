/*
 * Drives the example app under Robolectric against a local PushBackend. The companion publishes
 * the backend's URL as a system property, which the app's onCreate reads when it calls configure.
 * The test waits until the backend holds the device with a permission set. It then feeds one
 * notification push and one command push straight into the receiving service, as FCM would, and
 * waits again until a report arrives. runUntil idles the main looper between checks, because under
 * Robolectric, work posted to the main thread runs only when the looper is idled.
 */
package cloud.ralsavia.example

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.os.Looper
import cloud.ralsavia.android.RalsaViaReceivePushService
import cloud.ralsavia.backend.PushBackend
import com.google.firebase.messaging.RemoteMessage
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Runs the example app under Robolectric and does the host's part: the backend stand-in, the app's start,
 * and two pushes delivered the way FCM would. Prints what came back.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleRun {

    companion object {
        private val backend = PushBackend()

        @JvmStatic
        @BeforeClass
        fun startBackend() {
            // Runs once before the test class, so the property is set before Robolectric creates
            // ExampleApp for the test.
            System.setProperty("ralsavia.endpoint", backend.url)
        }
    }

    private fun runUntil(condition: () -> Boolean) {
        // Gives up after 10 seconds without failing, and the caller goes on with whatever the
        // backend holds by then.
        val deadline = System.currentTimeMillis() + 10_000
        while (!condition() && System.currentTimeMillis() < deadline) {
            // Runs the tasks queued on the main thread, then sleeps 20 ms so the HTTP calls on
            // other threads can progress.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        val device = { backend.devices("example-licence-key").singleOrNull() }
        // Waits for the device record with a permission, the sign that the app's start has reached
        // the backend.
        runUntil { device()?.permission != null }

        val service = Robolectric.setupService(RalsaViaReceivePushService::class.java)
        service.onMessageReceived(
            RemoteMessage(mapOf("type" to "NOTIFICATION", "title" to "Welcome", "body" to "Thanks for trying RalsaVia", "batchId" to "example-1"))
        )
        service.onMessageReceived(RemoteMessage(mapOf("type" to "COMMAND", "command" to "greet", "data" to "{\"name\":\"Ada\"}")))
        val notificationManager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Waits for the first report, which follows the handled notification push.
        runUntil { device()?.reports?.isNotEmpty() == true }

        shadowOf(notificationManager).allNotifications.forEach {
            println("Posted notification: ${it.extras.getString(Notification.EXTRA_TITLE)} / ${it.extras.getCharSequence(Notification.EXTRA_TEXT)}")
        }
        println("Backend's record of the device: ${device()}")
        backend.close()
    }
}
