/*
 * Wraps a Double people value. Equality uses compareTo, so NaN equals NaN while 0.0 and -0.0
 * differ, matching Double.hashCode.
 */
package app.people

class PeopleParameterDouble(
    var value: Double
) : PeopleValue() {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is PeopleParameterDouble) return false

        if (value.compareTo(other.value) != 0) return false

        return true
    }

    override fun hashCode(): Int {
        return value.hashCode()
    }

    override fun toString(): String {
        return "PeopleParameterDouble(value=$value)"
    }

}
