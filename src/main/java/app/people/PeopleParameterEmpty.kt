/*
 * Wraps an optional value of any type, null by default; equality compares that value, and a null
 * value hashes to 0.
 */
package app.people

class PeopleParameterEmpty(
    var value: Any? = null
) : PeopleValue() {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is PeopleParameterEmpty) return false

        if (value != other.value) return false

        return true
    }

    override fun hashCode(): Int {
        return value?.hashCode() ?: 0
    }

    override fun toString(): String {
        return "PeopleParameterEmpty(value=$value)"
    }

}
