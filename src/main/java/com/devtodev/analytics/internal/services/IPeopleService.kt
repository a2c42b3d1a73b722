/*
 * People properties by key; getValue hands handler the value, or null when it is unset.
 */
package com.devtodev.analytics.internal.services

import app.people.PeopleValue

interface IPeopleService {
    fun setValue(key: String, value: PeopleValue)
    fun getValue(key: String, handler: (PeopleValue?) -> Unit)
}
