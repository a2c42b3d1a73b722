/*
 * Declares BooleanType as a stateless singleton that extends SqlType.
 */
package app.value

object BooleanType : SqlType()
