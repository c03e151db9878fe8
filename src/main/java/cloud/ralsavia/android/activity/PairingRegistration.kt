/*
 * Registers this device as a test device from a pairing link's three parameters and reports the
 * outcome in a dialog on the pairing activity. The entry point hands the registration's Result to
 * the success or failure lambda builders below, and every dialog closes the activity through one
 * shared action.
 */
package cloud.ralsavia.android.activity

import cloud.ralsavia.android.RalsaVia
import cloud.ralsavia.android.R

internal suspend fun pairing(
    environment: String?,
    signature: String?,
    identifier: String?,
    deviceId: String,
    context: PairingDeviceActivity
) = with(context) {
    // Any of the link's three parameters missing skips registration and shows the failure dialog
    // instead.
    if (environment != null && signature != null && identifier != null) {
        val result = RalsaVia.registerAsTest(
            environment,
            signature,
            deviceId,
            identifier
        )

        // onSuccess returns the same Result, so chaining onFailure shows exactly one of the two
        // dialogs; only the success message includes deviceId.
        result.onSuccess(pairingSuccess(deviceId)).onFailure(pairingFailure())
    } else {
        dialog(
            R.string.dialog_pairing_title_failed,
            getString(R.string.dialog_pairing_message_failed),
            pairingDialogAction()
        )
    }
}

private fun PairingDeviceActivity.pairingSuccess(deviceName: String): (Unit) -> Unit = {
    dialog(
        R.string.dialog_pairing_title_success,
        getString(R.string.dialog_pairing_message_success, deviceName),
        pairingDialogAction()
    )
}

private fun PairingDeviceActivity.pairingFailure(): (Throwable) -> Unit = {
    dialog(
        R.string.dialog_pairing_title_failed,
        getString(R.string.dialog_pairing_message_failed),
        pairingDialogAction()
    )
}

/**
 * All three dialogs share this action, so acting on any of them finishes the activity.
 */
private fun PairingDeviceActivity.pairingDialogAction(): () -> Unit = { finish() }
