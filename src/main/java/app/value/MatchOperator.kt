/*
 * Each constant carries the comparison text that the selection builder appends right after a
 * column name.
 */
package app.value

enum class MatchOperator(val pattern: String) {
    JEST_ONE("=?"),
    EXCEPT_ONE("!=?")
}
