package cloud.ralsavia.core.data.http

/**
 * The outcome of a backend call: Kotlin's own Result.
 */
typealias Result<T> = kotlin.Result<T>

/**
 * The backend answered, but refused the request with an HTTP status outside 2xx.
 */
class HttpException(val code: Int, message: String) : Exception("HTTP $code: $message")
