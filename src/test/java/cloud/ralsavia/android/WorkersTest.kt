package cloud.ralsavia.android

import org.junit.Test

class WorkersTest : SdkTestBase() {

    @Test
    fun theScheduledWorkersHandTheTokenToTheBackendAndPingIt() {
        configureAndInit()
        waitUntil("the token update and the ping") { device.tokens.size == 2 && device.pings.get() == 1 }
    }
}
