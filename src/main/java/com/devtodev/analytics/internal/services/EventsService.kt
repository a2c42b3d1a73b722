/*
 * addEvent inserts one events row tagged with the service's user; ReportService later selects rows
 * by that userId and deletes them once sent. Storage.insert uses insertOrThrow, so a failed insert
 * throws to the caller.
 */
package com.devtodev.analytics.internal.services

import app.event.JsonEvent
import app.value.Value
import com.devtodev.analytics.internal.logger.Logger
import com.devtodev.analytics.internal.storage.EventParam
import com.devtodev.analytics.internal.storage.Storage

/**
 * Stores each event, its code and JSON, in the events table for the current user.
 */
internal class EventsService(private val storage: Storage, private val userId: Long) : IEventsService {
    override fun addEvent(event: JsonEvent) {
        storage.insert("events", listOf(
            EventParam("userId", Value.LongValue(userId)),
            EventParam("code", Value.StringValue(event.code)),
            EventParam("eventJson", Value.StringValue(event.json))
        ))
        Logger.debug("[Events] Event added: $event", null)
    }
}
