/*
 * Defines exactly two fixed message kinds: notification and command.
 */
package cloud.ralsavia.android.message

enum class MessageType {
    NOTIFICATION,
    COMMAND
}
