/*
 * Declares RealType as one shared SqlType object with no state.
 */
package app.value

object RealType : SqlType()
