/*
 * Handles a pairing link by reading three query parameters from the launching intent's URI and
 * passing them to RalsaVia.registerAsTest. The outcome is shown in a dialog whose button closes
 * the activity. onCreate collects the values and starts the coroutine, and dialog builds and shows
 * each alert.
 */
package cloud.ralsavia.android.activity

import android.os.Build
import android.os.Bundle
import android.widget.FrameLayout
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import cloud.ralsavia.android.RalsaVia
import cloud.ralsavia.android.R
import kotlinx.coroutines.launch

class PairingDeviceActivity : AppCompatActivity() {

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(FrameLayout(this))

		val intent = this.intent
		val uri = intent?.data
		val signature = uri?.getQueryParameter("s")
		val environment = uri?.getQueryParameter("e")
		val deviceName = uri?.getQueryParameter("n")
		// With brand "Acme", model "X1" and n "Lab", this gives "Acme X1 (Lab)". It is used only
		// in the success message.
		val fullName = "${Build.BRAND} ${Build.MODEL} (${deviceName})"

		lifecycleScope.launch {
			repeatOnLifecycle(Lifecycle.State.CREATED) {
				// If any parameter is missing, the failure dialog is shown and registration is
				// never attempted.
				if (environment == null || signature == null || deviceName == null) {
					dialog(
						R.string.dialog_pairing_title_failed,
						getString(R.string.dialog_pairing_message_failed),
					) {
						this@PairingDeviceActivity.finish()
					}
					return@repeatOnLifecycle
				}
				// registerAsTest returns a Result, so exactly one of onSuccess or onFailure shows
				// its dialog.
				RalsaVia.registerAsTest(environment, signature, deviceName).onSuccess {
					this@PairingDeviceActivity.dialog(
						R.string.dialog_pairing_title_success,
						this@PairingDeviceActivity.getString(R.string.dialog_pairing_message_success, fullName),
					) {
						this@PairingDeviceActivity.finish()
					}
				}.onFailure {
					this@PairingDeviceActivity.dialog(
						R.string.dialog_pairing_title_failed,
						this@PairingDeviceActivity.getString(R.string.dialog_pairing_message_failed),
					) {
						this@PairingDeviceActivity.finish()
					}
				}
			}
		}
	}

	fun dialog(title: Int, message: String, callback: () -> Unit) {
		val builder = AlertDialog.Builder(this)
		builder.setTitle(title)
		builder.setMessage(message)
		// Only this button runs callback; dismissing the dialog any other way leaves the activity
		// open.
		builder.setPositiveButton(R.string.dialog_pairing_positive) { dialog, which ->
			dialog.dismiss()
			callback()
		}
		val dialog = builder.create()
		dialog.show()
	}
}
