/*
 * Opens pairing links in PairingDeviceActivity and reads the text of the dialog it shows. A link
 * with signature, environment and identifier registers the device as a test device named by brand
 * and model. A link missing the identifier shows the failure text and registers nothing.
 */
package cloud.ralsavia.android

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.widget.TextView
import cloud.ralsavia.android.activity.PairingDeviceActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowDialog

class PairingTest : SdkTestBase() {

    private fun openLink(link: String): String {
        Robolectric.buildActivity(PairingDeviceActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup()
        // The dialog appears asynchronously, so this polls until Robolectric has recorded one.
        waitUntil("the dialog") { ShadowDialog.getLatestDialog() != null }
        return ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message)!!.text.toString()
    }

    @Test
    fun thePairingLinkRegistersThisDeviceAsATestDevice() {
        configureAndInit()
        val message = openLink("ralsavia://pairing?s=signature-1&e=staging&i=tester-9")
        assertEquals("${Build.BRAND} ${Build.MODEL} is now registered as a test device.", message)
        assertEquals(
            "{\"environment\":\"staging\",\"signature\":\"signature-1\",\"deviceName\":\"${Build.BRAND} ${Build.MODEL}\",\"identifier\":\"tester-9\"}",
            device.testDevice.toString()
        )
    }

    @Test
    fun aLinkLackingAParameterShowsTheFailureAndRegistersNothing() {
        configureAndInit()
        val message = openLink("ralsavia://pairing?s=signature-1&e=staging")
        assertEquals("This device could not be registered as a test device.", message)
        assertNull(device.testDevice)
    }
}
