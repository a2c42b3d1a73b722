/*
 * peopleValuesFromJson finds the constant by value; a number outside 0 to 2 throws.
 */
package com.devtodev.analytics.external.people

/**
 * Gender of the user; value is what the JSON carries.
 */
enum class DTDGender(val value: Int) {
    Unknown(0),
    Male(1),
    Female(2),
}
