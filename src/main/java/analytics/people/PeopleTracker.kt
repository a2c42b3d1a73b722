/*
 * Validates user profile values and then stores or reads them through peopleService, which starts
 * null and is assigned from outside. A key that matches a reserved PeopleProperty, ignoring case,
 * is replaced by that property's exact key, and its value must pass a reserved type check.
 * validateSetParameter works synchronously and returns its result. The set and get methods run
 * inside QueueManager.runIncoming and read peopleService only when the queued block runs.
 */
package analytics.people

import app.people.PeopleProperty
import app.people.PeopleValue
import com.devtodev.analytics.internal.core.Core
import com.devtodev.analytics.internal.queue.QueueManager
import com.devtodev.analytics.internal.services.IPeopleService
import com.devtodev.analytics.internal.validator.PeopleValidatorRules
import com.devtodev.analytics.internal.validator.Validator

class PeopleTracker {
    var peopleService: IPeopleService? = null

    fun validateSetParameter(key: String, value: PeopleValue, methodName: String): PeopleValidatorRules.ValidPeopleParameter? {
        // Case-insensitive match, so a key that differs from a reserved key only in letter case is
        // rewritten to the reserved spelling.
        val peopleProperty = PeopleProperty.values().firstOrNull { it.key.equals(key, true) }
        val checkedKey = if (peopleProperty != null) {
            // A reserved property given a value of the wrong type rejects the whole call with
            // null, before general validation runs.
            if (!PeopleValidatorRules.validateReservedValueType(peopleProperty, value)) {
                return null
            }
            peopleProperty.key
        } else {
            key
        }

        val parameter = PeopleValidatorRules.validateSet(
            methodName,
            checkedKey,
            value
        )
        // Validation always runs first. A valid parameter is still dropped, returning null, when
        // the key is excluded under "pe".
        if (!Validator.isExcluded("pe", checkedKey)) {
            return parameter
        }
        return null;
    }

    /**
     * Unlike setPeopleValue, this maps reserved keys and reports a missing service to the
     * analytics proxy instead of doing nothing.
     */
    fun setPeopleValueWithFallback(key: String, value: PeopleValue, methodName: String) {
        QueueManager.runIncoming {
            val service = peopleService
            if (service != null) {
                val peopleProperty = PeopleProperty.values().firstOrNull { it.key.equals(key, true) }
                val checkedKey = if (peopleProperty != null) {
                    if (!PeopleValidatorRules.validateReservedValueType(peopleProperty, value)) {
                        // Leaves only the queued lambda, so the value is dropped.
                        return@runIncoming
                    }
                    peopleProperty.key
                } else {
                    key
                }

                // A null result means the value failed validation and nothing is stored.
                PeopleValidatorRules.validateSet(
                    methodName,
                    checkedKey,
                    value
                )?.let { parameter ->
                    service.setValue(parameter.key, parameter.peopleParameter)
                }
            } else {
                Core.analyticsProxy.onServiceUnavailable(methodName)
            }
        }
    }

    /**
     * Uses key as given, with no reserved-property mapping, and does nothing when peopleService is
     * null.
     */
    fun setPeopleValue(key: String, value: PeopleValue, methodName: String) {
        QueueManager.runIncoming {
            peopleService?.let { service ->
                PeopleValidatorRules.validateSet(
                    methodName,
                    key,
                    value
                )?.let { parameter ->
                    service.setValue(parameter.key, parameter.peopleParameter)
                }
            }
        }
    }

    /**
     * handler receives null when the service is missing or the key fails validation. Otherwise it
     * is handed to service.getValue.
     */
    fun getPeopleValue(key: String, handler: (PeopleValue?) -> Unit) {
        QueueManager.runIncoming {
            peopleService?.let { service ->
                val peopleProperty = PeopleProperty.values().firstOrNull { it.key.equals(key, true) }
                // Only the key is mapped here, with no reserved type check.
                val checkedKey = peopleProperty?.key ?: key
                PeopleValidatorRules.validateKey(
                    "getValue",
                    checkedKey
                )?.let { validKey ->
                    service.getValue(validKey, handler)
                } ?: handler(null)
            } ?: handler(null)
        }
    }
}
