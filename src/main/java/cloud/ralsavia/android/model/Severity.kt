/*
 * Three ordered levels, where ordinal and compareTo rank LOW lowest and HIGH highest.
 */
package cloud.ralsavia.android.model

enum class Severity {
    LOW,
    MEDIUM,
    HIGH,
}
