/*
 * Sealed, so its subclasses live in this package and module.
 */
package app.value

/**
 * Column type marker of a SelectParameter; instance is the marker itself.
 */
sealed class SqlType {
    val instance: SqlType get() = this
}
