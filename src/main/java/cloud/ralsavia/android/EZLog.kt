/*
 * Writes the SDK's messages to Android's log under one tag, dropping those below a threshold that
 * setLogLevel can change at any time.
 */
package cloud.ralsavia.android

import android.util.Log
import cloud.ralsavia.android.config.LogLevel

/**
 * The SDK's log, quiet below the configured [LogLevel].
 */
internal object EZLog {
    private const val TAG = "RalsaVia"
    private var logLevel = LogLevel.ALL

    fun setLogLevel(level: LogLevel) {
        logLevel = level
    }

    fun d(message: String) = log(LogLevel.DEBUG, Log.DEBUG, message)

    fun i(message: String) = log(LogLevel.INFO, Log.INFO, message)

    fun w(message: String) = log(LogLevel.WARNING, Log.WARN, message)

    fun e(message: String) = log(LogLevel.ERROR, Log.ERROR, message)

    private fun log(level: LogLevel, priority: Int, message: String) {
        // Compares by enum order, so with WARNING set, d and i are dropped, and with NONE set,
        // every call is dropped.
        if (level >= logLevel) {
            Log.println(priority, TAG, message)
        }
    }
}
