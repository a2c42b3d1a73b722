/*
 * Receives events; EventsService stores each one for the current user.
 */
package com.devtodev.analytics.internal.services

import app.event.JsonEvent

interface IEventsService {
    fun addEvent(event: JsonEvent)
}
