/*
 * Declares IntegerType as one shared SqlType object with no fields.
 */
package app.value

object IntegerType : SqlType()
