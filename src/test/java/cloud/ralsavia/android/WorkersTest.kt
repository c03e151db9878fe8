/*
 * Checks that, once init has run, the workers registered the same token twice and pinged the
 * backend exactly once.
 */
package cloud.ralsavia.android

import com.google.firebase.messaging.FirebaseMessaging
import org.junit.Assert.assertEquals
import org.junit.Test

class WorkersTest : SdkTestBase() {

    @Test
    fun theScheduledWorkersHandTheTokenToTheBackendAndPingIt() {
        configureAndInit()
        val token = FirebaseMessaging.getInstance().token.result
        assertEquals(listOf(token, token), device.tokens)
        assertEquals(1, device.pings.get())
    }
}
