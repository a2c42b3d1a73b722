/*
 * Declares NullType as a stateless singleton that extends SqlType.
 */
package app.value

object NullType: SqlType()
