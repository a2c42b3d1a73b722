/*
 * Storage reads and writes these models. insert writes toList and sets idKey; select reads the
 * modelColumnsTypes columns and passes them to updateData.
 */
package com.devtodev.analytics.internal.domain

import app.value.SelectParameter
import com.devtodev.analytics.internal.storage.EventParam

/**
 * A row of the local store: its primary key, its columns, the values it writes and how it takes
 * the values read back.
 */
abstract class DbModel {
    abstract var idKey: Long
    internal abstract val modelColumnsTypes: List<SelectParameter>
    abstract fun toList(): List<EventParam>
    abstract fun updateData(eventParams: List<EventParam>)
}
