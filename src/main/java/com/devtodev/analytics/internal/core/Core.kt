/*
 * Holds the process-wide trackers and the services of the current start. initialize records the
 * key and URL on the caller's thread and queues start. start creates or finds the stored rows,
 * builds the backend and services, publishes servicesFactory, and then fetches the config and
 * wires the trackers. The trackers exist before initialize, so a tracker action that runs before
 * start ends finds no delegate.
 */
package com.devtodev.analytics.internal.core

import analytics.event.dispatch.DefaultEventTracker
import analytics.event.dispatch.QueuedEventTracker
import analytics.people.PeopleTracker
import app.sdk.analytics.core.backend.api.JsonParser
import app.sdk.analytics.core.backend.api.RequestPayload
import com.devtodev.analytics.internal.backend.ConfigErr
import com.devtodev.analytics.internal.backend.ConfigNoConnection
import com.devtodev.analytics.internal.validator.Validator
import app.value.Value
import com.devtodev.analytics.internal.logger.Logger
import com.devtodev.analytics.internal.network.Network
import com.devtodev.analytics.internal.queue.QueueManager
import com.devtodev.analytics.internal.storage.EventParam
import com.devtodev.analytics.internal.storage.Storage
import android.content.Context
import unnamed.BackendClient
import unnamed.IdentifiersContentFactory

/**
 * The start of the analytics: initialize opens the store, finds or makes the project of the
 * application key and its user, builds the backend client and the services, fetches the backend's
 * config for the validator, and hands them to the trackers. It runs on the incoming queue, so
 * calls queued after it find it done.
 */
object Core {
    var analyticsProxy = AnalyticsProxy()
    val eventTracker = QueuedEventTracker()
    val peopleTracker = PeopleTracker()

    @Volatile
    var servicesFactory: ServicesFactory? = null
        private set
    var appKey: String = ""
        private set
    /** Base URL of the analytics backend; empty means the default host. */
    var baseUrl: String = ""
        private set

    @JvmStatic
    @JvmOverloads
    fun initialize(context: Context, appKey: String, baseUrl: String = "") {
        this.appKey = appKey
        this.baseUrl = baseUrl
        // Keeps the application context, falling back to the given context when applicationContext
        // is null.
        val appContext = context.applicationContext ?: context
        // Returns before start runs. A second initialize queues a second start, which finds the
        // same project and user rows through findOrInsert.
        QueueManager.runIncoming { start(appContext, appKey) }
    }

    private fun start(context: Context, appKey: String) {
        val storage = Storage(context)
        // There is one project row per application key; a later start with the same key reuses
        // that row's _id.
        val projectId = findOrInsert(storage, "projects", listOf(EventParam("applicationKey", Value.StringValue(appKey))))
        // Each project has one default user, keyed by projectId and isDefaultUser.
        val userId = findOrInsert(storage, "users", listOf(
            EventParam("projectId", Value.LongValue(projectId)),
            EventParam("isDefaultUser", Value.BooleanValue(true))
        ))
        val backend = BackendClient(Network(), IdentifiersContentFactory(), JsonParser())
        val factory = ServicesFactory(storage, projectId, userId, backend, appKey)
        // Published before the config fetch, so onEventAdded can already reach reportService while
        // that network call holds the incoming thread.
        servicesFactory = factory
        val config = backend.fetchConfig(appKey, RequestPayload("{}", factory.identifiers))
        // On a failure result, the Validator keeps whatever config it already had.
        if (config !== ConfigErr && config !== ConfigNoConnection) Validator.config = config
        // Set after the factory and config, so tracker actions queued behind start run against the
        // configured validator.
        eventTracker.delegate = DefaultEventTracker(factory, context)
        peopleTracker.peopleService = factory.peopleService
        Logger.info("[Core] Started for project $projectId, user $userId", null)
    }

    /**
     * _id is read by its SQLite type, INTEGER, which gives a LongValue. On the first start the
     * select is empty and insert returns the new row ID; later starts return the stored _id.
     */
    private fun findOrInsert(storage: Storage, table: String, params: List<EventParam>): Long =
        (storage.select(table, listOf("_id"), params).firstOrNull()?.findValue("_id") as? Value.LongValue)?.value
            ?: storage.insert(table, params)
}
