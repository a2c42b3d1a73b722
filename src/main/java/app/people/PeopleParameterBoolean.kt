/*
 * Wraps a Boolean people value, equal to another instance only when both hold the same flag; the
 * hash is 1 for true and 0 for false.
 */
package app.people

class PeopleParameterBoolean(
    var value: Boolean
) : PeopleValue() {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is PeopleParameterBoolean) return false

        if (value != other.value) return false

        return true
    }

    override fun hashCode(): Int {
        return if (value) 1 else 0
    }

    override fun toString(): String {
        return "PeopleParameterBoolean(value=$value)"
    }

}
