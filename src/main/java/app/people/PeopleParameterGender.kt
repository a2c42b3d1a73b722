/*
 * Wraps a DTDGender people value; two instances are equal when their genders are equal, and the
 * hash follows the gender's own hashCode.
 */
package app.people

import com.devtodev.analytics.external.people.DTDGender

class PeopleParameterGender(
    var value: DTDGender,
) : PeopleValue() {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is PeopleParameterGender) return false

        if (value != other.value) return false

        return true
    }

    override fun hashCode(): Int {
        return value.hashCode()
    }

    override fun toString(): String {
        return "PeopleParameterGender(value=$value)"
    }
}
