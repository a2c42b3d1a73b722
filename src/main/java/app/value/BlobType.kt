/*
 * Declares BlobType as a single shared SqlType object with no state.
 */
package app.value

object BlobType : SqlType()
