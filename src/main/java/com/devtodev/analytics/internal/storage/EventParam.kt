/*
 * Storage builds rows, where-clauses and ContentValues from these lists. containsName returns the
 * matching param itself, or null.
 */
package com.devtodev.analytics.internal.storage

import app.value.Value

/**
 * One named column value of a row.
 */
class EventParam(val name: String, var value: Value) {
    override fun toString(): String = "EventParam(name=$name, value=$value)"
}

/**
 * The first param with that name, or null.
 */
fun List<EventParam>.containsName(name: String): EventParam? = firstOrNull { it.name == name }
