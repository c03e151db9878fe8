package cloud.ralsavia.android.config

/**
 * From the most to the least verbose: ALL logs everything, NONE nothing.
 */
enum class LogLevel {
    ALL,
    DEBUG,
    INFO,
    WARNING,
    ERROR,
    NONE;

    fun map(): cloud.ralsavia.core.LogLevel = cloud.ralsavia.core.LogLevel.valueOf(name)
}
