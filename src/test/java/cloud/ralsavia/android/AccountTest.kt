/*
 * Checks against the test backend that an opt-out, a permission change and a report arrive with
 * the expected JSON, then that unregister deletes the device record. Only the report is waited
 * for, so the asserts expect the opt-out and permission to have arrived by then.
 */
package cloud.ralsavia.android

import cloud.ralsavia.core.data.model.Report
import cloud.ralsavia.core.data.model.ReportType
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class AccountTest : SdkTestBase() {

    @Test
    fun optOutPermissionAndReportsReachTheBackendAndUnregisterRemovesTheDevice() {
        configureAndInit()
        RalsaVia.optOut(true)
        RalsaVia.permission(false)
        RalsaVia.sendReport(Report(ReportType.OPENED, "batch-1"))
        waitUntil("the report") { device.reports.isNotEmpty() }
        assertEquals(true, device.optOut)
        assertEquals("{\"granted\":false,\"overrideStatus\":true}", device.permission.toString())
        assertEquals("[{\"type\":\"OPENED\",\"batchId\":\"batch-1\"}]", device.reports.toString())

        runBlocking { RalsaVia.unregister() }
        assertTrue(backend.devices(LICENSE_KEY).isEmpty())
    }
}
