/*
 * Parses a string payload with converter, then passes the result to handle.
 */
package cloud.ralsavia.android.handler

abstract class CommandHandler<T> {
    abstract fun handle(message: T)

    operator fun invoke(payload: String) = handle(converter(payload))

    abstract fun converter(json: String): T
}
