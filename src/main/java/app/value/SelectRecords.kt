/*
 * Wraps a list of parameters; findValue returns the value of the first parameter with that name,
 * or null if there is none.
 */
package app.value

import com.devtodev.analytics.internal.storage.EventParam

internal data class SelectRecords(val data: List<EventParam>) {

    fun findValue(name: String): Value? = data.firstOrNull { it.name == name }?.value
}
