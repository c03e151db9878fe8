package cloud.ralsavia.core

import cloud.ralsavia.core.preference.KMMPreference

/**
 * What the platform SDK hands the core: where the backend is, who the caller is and where to keep state.
 */
interface SDKConnector {
    val SDKVersion: String
    val useFirebaseForIos: Boolean
        get() = false
    val APIEndpoint: String
    val licenseKey: String
    val isDebugEnabled: Boolean
        get() = false
    val localStorage: KMMPreference
    val logLevel: LogLevel
        get() = LogLevel.ALL
}
