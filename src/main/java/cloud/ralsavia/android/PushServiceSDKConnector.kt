/*
 * Gives the core SDK its endpoint, version, license key and storage, reading them live from the
 * push service and the default config.
 */
package cloud.ralsavia.android

import cloud.ralsavia.core.SDKConnector
import cloud.ralsavia.core.preference.KMMPreference

class PushServiceSDKConnector(
    private val service: RalsaViaReceivePushService,
) : SDKConnector {
    /**
     * A null default endpoint becomes an empty string.
     */
    override val APIEndpoint: String
        get() = RalsaVia.defaultConfig.endpoint.orEmpty()
    override val SDKVersion: String
        get() = "4.0.1"
    override val licenseKey: String
        get() = service.ralsaVia_licenseKey
    /**
     * A new KMMPreference is built on every access.
     */
    override val localStorage: KMMPreference
        get() = KMMPreference(service)
}
