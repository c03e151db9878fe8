package cloud.ralsavia.core

/**
 * The core's log levels, from the most to the least verbose.
 */
enum class LogLevel {
    ALL,
    DEBUG,
    INFO,
    WARNING,
    ERROR,
    NONE
}
