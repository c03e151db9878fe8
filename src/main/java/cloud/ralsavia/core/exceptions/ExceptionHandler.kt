package cloud.ralsavia.core.exceptions

import cloud.ralsavia.core.data.http.HttpException
import java.io.IOException

/**
 * Hands the SDK's handled exceptions to the app's callback, with a severity.
 */
object ExceptionHandler {

    enum class Severity {
        LOW,
        MEDIUM,
        HIGH
    }

    private var callback: ((Exception, Severity) -> Unit)? = null

    fun setExceptionCallback(callback: (Exception, Severity) -> Unit) {
        this.callback = callback
    }

    /**
     * LOW for a backend that can't be reached (the change is sent later), MEDIUM for a request it
     * refused, HIGH for anything else.
     */
    fun handleException(e: Exception) {
        val severity = when (e) {
            is HttpException -> Severity.MEDIUM
            is IOException -> Severity.LOW
            else -> Severity.HIGH
        }
        callback?.invoke(e, severity)
    }
}
