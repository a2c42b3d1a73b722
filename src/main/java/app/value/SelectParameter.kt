/*
 * Pairs a column name with its SqlType; data class equality compares both fields.
 */
package app.value

internal data class SelectParameter(val columnName: String, val columnType: SqlType)
