/*
 * Checks people-property updates. A reserved property's value must be of its kind, and every key
 * must be non-blank. Each check logs an error through Logger when it fails and reports the failure
 * by returning false or null, never by throwing. validateSet builds on validateKey and pairs the
 * accepted key with the value unchanged.
 */
package com.devtodev.analytics.internal.validator

import app.people.PeopleParameterBoolean
import app.people.PeopleParameterEmpty
import app.people.PeopleParameterGender
import app.people.PeopleParameterLong
import app.people.PeopleParameterString
import app.people.PeopleProperty
import app.people.PeopleValue
import com.devtodev.analytics.internal.logger.Logger

/**
 * Rules of the people properties: a reserved key takes its value kind, a key must not be blank.
 */
object PeopleValidatorRules {

    class ValidPeopleParameter(val key: String, val peopleParameter: PeopleValue)

    /**
     * Name, email, phone and photo take a string, gender a gender, age a long, cheater a boolean;
     * an empty value unsets any of them.
     */
    fun validateReservedValueType(property: PeopleProperty, value: PeopleValue): Boolean {
        /**
         * PeopleParameterEmpty is tested before the when, so unsetting passes for every property.
         * The when has no else branch, so a new PeopleProperty case must get a branch here before
         * the code compiles.
         */
        val valid = value is PeopleParameterEmpty || when (property) {
            PeopleProperty.Name, PeopleProperty.Email, PeopleProperty.Phone, PeopleProperty.Photo -> value is PeopleParameterString
            PeopleProperty.Gender -> value is PeopleParameterGender
            PeopleProperty.Age -> value is PeopleParameterLong
            PeopleProperty.Cheater -> value is PeopleParameterBoolean
        }
        if (!valid) {
            Logger.error("The value of the reserved key '${property.key}' has a wrong type: $value", null)
        }
        return valid
    }

    /**
     * A blank key gives null, with the error logged under methodName. Any other key is paired with
     * its value without a type check; checking a reserved key's value kind is left to
     * validateReservedValueType.
     */
    fun validateSet(methodName: String, key: String, value: PeopleValue): ValidPeopleParameter? =
        validateKey(methodName, key)?.let { ValidPeopleParameter(it, value) }

    fun validateKey(methodName: String, key: String): String? {
        // isBlank also rejects whitespace-only keys such as "  ". An accepted key is returned
        // untrimmed.
        if (key.isBlank()) {
            Logger.error("In the $methodName method an error has occurred: the key is empty", null)
            return null
        }
        return key
    }
}
