/*
 * Wraps a Long people value, equal to another instance holding the same number and hashed with
 * Long.hashCode.
 */
package app.people

class PeopleParameterLong(
    var value: Long
) : PeopleValue() {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is PeopleParameterLong) return false

        if (value != other.value) return false

        return true
    }

    override fun hashCode(): Int {
        return value.hashCode()
    }

    override fun toString(): String {
        return "PeopleParameterLong(value=$value)"
    }

}
