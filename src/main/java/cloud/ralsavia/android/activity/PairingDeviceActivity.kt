/*
 * Reads the s, e and i query parameters from the launching intent's data URI and passes them, with
 * a brand-and-model device name, to pairing inside the lifecycle scope. dialog shows a one-button
 * alert that runs a callback after confirmation.
 */
package cloud.ralsavia.android.activity

import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.widget.FrameLayout

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle

import cloud.ralsavia.android.R

import kotlinx.coroutines.launch

internal class PairingDeviceActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(FrameLayout(this))

        // With no intent or no data URI, all three values stay null and are still passed to
        // pairing.
        val uri: Uri? = intent?.data
        val signature: String? = uri?.getQueryParameter("s")
        val environment: String? = uri?.getQueryParameter("e")
        val identifier: String? = uri?.getQueryParameter("i")

        val deviceName = "${Build.BRAND} ${Build.MODEL}"

        lifecycleScope.launch {
            // The block starts once the activity reaches CREATED and is cancelled when it is
            // destroyed, so pairing ends with the activity.
            repeatOnLifecycle(Lifecycle.State.CREATED) {

                pairing(
                    environment = environment,
                    signature = signature,
                    identifier = identifier,
                    deviceId = deviceName,
                    context = this@PairingDeviceActivity
                )
            }
        }
    }

    internal fun dialog(
        title: Int,
        message: String,
        callback: () -> Unit
    ) {
        val alertDialogBuilder = AlertDialog.Builder(this)
        alertDialogBuilder.setTitle(title)
            .setMessage(message)
            .setPositiveButton(R.string.dialog_pairing_positive) { dialog, which ->
                dialog.dismiss()
                // The callback runs only from the positive button, after dismissal; closing the
                // dialog any other way skips it.
                callback()
            }
            .create()
            .show()
    }
}
