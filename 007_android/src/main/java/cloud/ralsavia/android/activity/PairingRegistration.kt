package cloud.ralsavia.android.activity

import cloud.ralsavia.android.RalsaVia
import cloud.ralsavia.android.R

suspend fun PairingDeviceActivity.registerPairing(
    environment: String?,
    signature: String?,
    deviceName: String?,
    fullName: String?
) {
    // fullName may be null; any of the other three missing skips registration and shows the
    // failure dialog instead.
    if (environment != null && signature != null && deviceName != null) {
        val result = RalsaVia.registerAsTest(
            environment,
            signature,
            deviceName
        )

        result.onSuccess(pairingSuccess(fullName)).onFailure(pairingFailure())
    } else {
        dialog(
            R.string.dialog_pairing_title_failed,
            getString(R.string.dialog_pairing_message_failed),
            pairingDialogAction()
        )
    }
}
