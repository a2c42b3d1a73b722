/*
 * Each call reads the user's card row fresh, so nothing is cached between calls. setValue reads,
 * changes and writes the whole row back, and getValue reads only.
 */
package com.devtodev.analytics.internal.services

import app.mapper.peopleValuesFromJson
import app.people.PeopleCard
import app.people.PeopleValue
import app.value.Value
import com.devtodev.analytics.internal.storage.EventParam
import com.devtodev.analytics.internal.storage.Storage
import org.json.JSONArray

/**
 * Keeps the current user's people properties in their PeopleCard row (peopleCards table).
 */
internal class PeopleService(private val storage: Storage, private val userId: Long) : IPeopleService {

    /**
     * Storage runs updateData before this block, so json is already filled from the row when
     * properties are rebuilt from it.
     */
    private fun card(): PeopleCard? =
        storage.select("peopleCards", listOf(EventParam("userId", Value.LongValue(userId))), { PeopleCard() }) { row ->
            properties = peopleValuesFromJson(json)
            // A missing or empty changedKeys text becomes "[]", so JSONArray parses it as no keys.
            val keys = (row.findValue("changedKeys") as? Value.StringValue)?.value?.ifEmpty { null } ?: "[]"
            JSONArray(keys).let { arr -> for (i in 0 until arr.length()) changedKeys.add(arr.getString(i)) }
        }.firstOrNull()

    override fun setValue(key: String, value: PeopleValue) {
        // A user without a card gets a new row; the DbModel insert sets idKey, so the update below
        // targets that row.
        val card = card() ?: storage.insert("peopleCards", PeopleCard(userId = userId))
        card.properties[key] = value
        // Adds each key once, so setting the same key twice leaves one entry.
        if (key !in card.changedKeys) card.changedKeys.add(key)
        card.updated = true
        storage.update("peopleCards", card)
    }

    override fun getValue(key: String, handler: (PeopleValue?) -> Unit) {
        handler(card()?.properties?.get(key))
    }
}
