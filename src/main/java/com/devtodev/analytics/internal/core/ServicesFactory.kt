/*
 * Wires one user's services over a shared Storage and backend; Core builds one per start and
 * reaches it through servicesFactory. Properties initialize from top to bottom, so identifiers is
 * ready before reportService receives it.
 */
package com.devtodev.analytics.internal.core

import app.sdk.analytics.core.backend.api.BackendApi
import com.devtodev.analytics.internal.services.EventsService
import com.devtodev.analytics.internal.services.IEventsService
import com.devtodev.analytics.internal.services.IPeopleService
import com.devtodev.analytics.internal.services.PeopleService
import com.devtodev.analytics.internal.services.ReportService
import com.devtodev.analytics.internal.storage.EventParam
import com.devtodev.analytics.internal.storage.Storage
import app.value.Value
import com.devtodev.analytics.internal.backend.Identifiers
import java.util.UUID

/**
 * The services of one start, over its store, for its project and current user.
 */
class ServicesFactory internal constructor(
    internal val storage: Storage,
    val projectId: Long,
    val userId: Long,
    val backend: BackendApi,
    appKey: String
) {
    /**
     * Both services are bound to userId, so events are stored under the same user that
     * ReportService selects and sends.
     */
    val eventsService: IEventsService = EventsService(storage, userId)
    val peopleService: IPeopleService = PeopleService(storage, userId)
    /** The device's id, kept in deviceIdentifiers for the project; a new device gets a random one. */
    val identifiers: Identifiers = EventParam("projectId", Value.LongValue(projectId)).let { project ->
        (storage.select("deviceIdentifiers", listOf("deviceIdentifier"), listOf(project)).firstOrNull()
            ?.findValue("deviceIdentifier") as? Value.StringValue)?.let { Identifiers(it.value) }
            ?: Identifiers(UUID.randomUUID().toString()).also {
                // Written only for a new device, so later starts read back the same id. Only
                // deviceId is set; the other Identifiers fields stay null.
                storage.insert("deviceIdentifiers", listOf(project, EventParam("deviceIdentifier", Value.StringValue(it.deviceId))))
            }
    }
    /**
     * Keep this below identifiers: a property read before its initializer has run is still null,
     * so moving this line up would hand ReportService a null Identifiers.
     */
    val reportService = ReportService(storage, backend, appKey, userId, identifiers)
}
