/*
 * Tests init and channel handling against the test backend: registration with the Firebase token,
 * the default tags and permission, Android's notification channels following the backend's list,
 * and a tag added on the main thread right after init.
 */
package cloud.ralsavia.android

import android.app.NotificationChannel
import android.app.NotificationManager
import cloud.ralsavia.android.config.NotificationChannelConfig
import cloud.ralsavia.android.model.EZTag
import com.google.firebase.messaging.FirebaseMessaging
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import org.junit.Assert.assertEquals
import org.junit.Test

class InitTest : SdkTestBase() {

    private val channelIds
        get() = notificationManager.notificationChannels.map { it.id }.toSet()

    @Test
    fun initRegistersTheDeviceWithItsTokenTagsPermissionAndChannels() {
        // A channel that is neither configured nor in the backend's list, so the later wait
        // expects it to be gone.
        notificationManager.createNotificationChannel(NotificationChannel("old", "Old", NotificationManager.IMPORTANCE_DEFAULT))
        configureAndInit(channels = mapOf("news" to "News"))
        assertEquals(FirebaseMessaging.getInstance().token.result, device.tokens.first())
        assertEquals(setOf("Version", "BuildNumber"), device.tags.keys)
        assertEquals("{\"granted\":true,\"overrideStatus\":false}", device.permission.toString())
        // The set must become exactly general and news, so the old channel has been deleted.
        waitUntil("the backend's channels") { channelIds == setOf("general", "news") }
    }

    @Test
    fun channelsFollowTheBackendsListAndOneCanBeDeleted() {
        configureAndInit(channels = mapOf("news" to "News"))
        waitUntil("the backend's channels") { channelIds == setOf("general", "news") }
        // A new backend list takes effect only when a tag sync brings it back, so a tag is added
        // to trigger one.
        backend.channels = mapOf("sports" to "Sports")
        RalsaVia.add(EZTag("team", "red"))
        waitUntil("the new channel list") { RalsaVia.tagStorage.getNotificationChannels()?.single()?.identifier == "sports" }
        RalsaVia.updateNotificationChannels(app)
        assertEquals(setOf("general", "sports"), channelIds)
        RalsaVia.deleteNotificationChannel(app, "sports")
        assertEquals(setOf("general"), channelIds)
    }

    @Test
    fun initsWorkStillRunsWhenTheAppAddsATagRightAfterInitOnTheMainThread() {
        val mainScope = MainScope()
        RalsaVia.configure(app, mainScope) {
            endpoint = backend.url
            notificationChannelConfig = NotificationChannelConfig("general", "General")
        }
        // init and the add both run on this main scope, and the wait below expects init's tags and
        // the app's tag to arrive together.
        RalsaVia.init(app)
        RalsaVia.add(EZTag("color", "blue"))
        waitUntil("init's tags and the app's") { backend.devices(LICENSE_KEY).any { it.tags.keys == setOf("Version", "BuildNumber", "color") } }
        // The queue drained, so no job of this main scope is left for the next test to join.
        waitUntil("the queue's last job") { RalsaVia.sequentialFlow.replayCache.single().isCompleted }
        mainScope.cancel()
    }
}
