/*
 * Holds one PushService for BackgroundWorker; until addService runs, getService returns null.
 */
package cloud.ralsavia.android.worker

import cloud.ralsavia.core.PushService

internal object ServiceLocator {

    private var pushService: PushService? = null

    fun addService(service: PushService) {
        pushService = service
    }

    fun getService() = pushService
}
