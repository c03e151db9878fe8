/*
 * Checks how tag changes made through RalsaVia reach the backend: they apply locally at once, stay
 * queued until the backend accepts them, and failed sends reach the exception handler callback
 * with a severity. Sends run on the test's coroutine scope, so each test polls with waitUntil
 * instead of asserting right away.
 */
package cloud.ralsavia.android

import cloud.ralsavia.android.config.NotificationChannelConfig
import cloud.ralsavia.android.model.EZTag
import cloud.ralsavia.android.model.Severity
import cloud.ralsavia.backend.PushBackend
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.Assert.assertEquals
import org.junit.Test

class TagsTest : SdkTestBase() {

    @Test
    fun tagsAddedAndRemovedReachTheBackendAndLeaveTheQueuesEmpty() {
        configureAndInit()
        RalsaVia.add(EZTag("color", "blue"))
        RalsaVia.addAll(listOf(EZTag("size", "L"), EZTag("shape", "round"), EZTag("city", "Graz")))
        RalsaVia.remove("size")
        // Version is one of the two tags the backend holds after init; removing it while
        // BuildNumber stays shows removals also reach tags the test never added.
        RalsaVia.remove(listOf("shape", "Version"))
        val expected = setOf("BuildNumber", "color", "city")
        waitUntil("the tags at the backend") { device.tags.keys == expected }
        waitUntil("empty queues") { RalsaVia.getTagsToBeSent().isEmpty() && RalsaVia.getTagsToBeDeleted().isEmpty() }
        assertEquals(expected, RalsaVia.getTags().map { it.key }.toSet())
    }

    @Test
    fun changesStayQueuedWhileTheBackendFailsAndGoOutOnTheNextSynchronize() {
        configureAndInit()
        val severities = CopyOnWriteArrayList<Severity>()
        RalsaVia.setExceptionHandlerCallback { _, severity -> severities.add(severity) }
        // From here every request is answered 503, which the test expects to be reported as
        // MEDIUM.
        backend.failing = true
        RalsaVia.add(EZTag("color", "blue"))
        RalsaVia.remove("Version")
        waitUntil("the queued removal") { RalsaVia.getTagsToBeDeleted() == setOf("Version") }
        assertEquals(setOf(EZTag("color", "blue")), RalsaVia.getTagsToBeSent())
        // Local tags already show both changes while the backend still holds only the two tags
        // from init.
        assertEquals(setOf("BuildNumber", "color"), RalsaVia.getTags().map { it.key }.toSet())
        assertEquals(setOf("Version", "BuildNumber"), device.tags.keys)
        assertEquals(setOf(Severity.MEDIUM), severities.toSet())

        backend.failing = false
        // This change goes out together with the still-queued color tag and the Version removal.
        RalsaVia.add(EZTag("size", "L"))
        waitUntil("the queued changes at the backend") { device.tags.keys == setOf("BuildNumber", "color", "size") }
        waitUntil("empty queues") { RalsaVia.getTagsToBeSent().isEmpty() && RalsaVia.getTagsToBeDeleted().isEmpty() }
    }

    @Test
    fun aBackendThatCantBeReachedIsALowSeverityFailure() {
        val severities = CopyOnWriteArrayList<Severity>()
        RalsaVia.setExceptionHandlerCallback { _, severity -> severities.add(severity) }
        // Closed before use, so the connection itself fails, which is expected as LOW; this test
        // never calls init.
        val closed = PushBackend().apply { close() }
        RalsaVia.configure(app, scope) {
            endpoint = closed.url
            notificationChannelConfig = NotificationChannelConfig("general", "General")
        }
        RalsaVia.add(EZTag("color", "blue"))
        waitUntil("the failure") { severities.isNotEmpty() }
        assertEquals(Severity.LOW, severities.first())
        assertEquals(setOf(EZTag("color", "blue")), RalsaVia.getTagsToBeSent())
    }
}
