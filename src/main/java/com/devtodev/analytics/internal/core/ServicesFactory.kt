package com.devtodev.analytics.internal.core

import app.sdk.analytics.core.backend.api.BackendApi
import com.devtodev.analytics.internal.services.EventsService
import com.devtodev.analytics.internal.services.IEventsService
import com.devtodev.analytics.internal.services.IPeopleService
import com.devtodev.analytics.internal.services.PeopleService
import com.devtodev.analytics.internal.services.ReportService
import com.devtodev.analytics.internal.storage.Storage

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
    val eventsService: IEventsService = EventsService(storage, userId)
    val peopleService: IPeopleService = PeopleService(storage, userId)
    val reportService = ReportService(storage, backend, appKey, userId)
}
