/*
 * Wraps a String people value; equality and hash follow the wrapped string, so comparison is
 * case-sensitive.
 */
package app.people

class PeopleParameterString(
    var value: String
) : PeopleValue() {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is PeopleParameterString) return false

        if (value != other.value) return false

        return true
    }

    override fun hashCode(): Int {
        return value.hashCode()
    }

    override fun toString(): String {
        return "PeopleParameterString(value=$value)"
    }

}
