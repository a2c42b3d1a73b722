/*
 * sendReport runs on the caller's thread under the object lock and only schedules work. send runs
 * on the shared sender thread: it picks its end action outside the lock and runs that action
 * inside the lock, so the flags change only under the lock.
 */
package com.devtodev.analytics.internal.services

import app.sdk.analytics.core.backend.api.BackendApi
import app.sdk.analytics.core.backend.api.ReportResult
import app.sdk.analytics.core.backend.api.RequestPayload
import app.storage.packages.PackageInfo
import app.storage.packages.PackagesRecord
import app.value.Value
import com.devtodev.analytics.internal.backend.Identifiers
import com.devtodev.analytics.internal.logger.Logger
import com.devtodev.analytics.internal.storage.EventParam
import com.devtodev.analytics.internal.storage.Storage
import report.callbacks.ClearFlagsAction
import report.callbacks.FlushPendingAction
import java.util.Locale
import java.util.concurrent.Executors

/**
 * Sends what is stored as a report. isSending: a send is under way; isSendPending: another send
 * was asked for meanwhile. A send packs the user's stored events into a PackagesRecord (kept in
 * reports while it is under way), sends it under the record's uuid and removes the events and the
 * record when it was received; it ends with FlushPendingAction (sent or nothing to send) or
 * ClearFlagsAction (failed: the events stay for the next send).
 */
class ReportService internal constructor(
    internal val storage: Storage,
    val backend: BackendApi,
    val appKey: String,
    val userId: Long,
    val identifiers: Identifiers
) {
    @Volatile
    var isSending = false
    @Volatile
    var isSendPending = false

    @Synchronized
    fun sendReport() {
        // A call during a send only marks that another send is pending, so it adds nothing to the
        // executor.
        if (isSending) {
            isSendPending = true
            return
        }
        isSending = true
        // sender is shared by all instances through the companion object, so the sends of
        // different services also run one at a time.
        sender.execute { send() }
    }

    private fun send() {
        // The end action is chosen inside try and run afterwards; an exception from the end action
        // itself is not caught here.
        val end: () -> Unit = try {
            val user = listOf(EventParam("userId", Value.LongValue(userId)))
            // The kinds map makes eventJson read as a StringValue, with NULL becoming "", so the
            // cast below holds. Rows come back in _id order.
            val events = storage.select("events", listOf("_id", "eventJson"), user, mapOf("eventJson" to Value.StringValue("")))
            // With nothing stored, no request is made.
            if (events.isEmpty()) {
                FlushPendingAction(this)
            } else {
                // For example, three stored events give one package whose events list holds their
                // three texts in _id order.
                val info = PackageInfo(Locale.getDefault().language, null, null, SDK_VERSION, SDK_CODE_VERSION, null, null,
                    INSTALLATION_SOURCE, events.map { (it.findValue("eventJson") as Value.StringValue).value }.toMutableList())
                val record = PackagesRecord(userId = userId, packages = listOf(info)).apply {
                    packagesJson = json
                    appKey = this@ReportService.appKey
                    identifiers = this@ReportService.identifiers
                }
                // Inserted through the DbModel overload, which sets record.idKey for the delete
                // below.
                storage.insert("reports", record)
                // Blocks the sender thread until the backend answers; the uuid ties the request to
                // the stored record.
                val result = backend.sendReport(appKey, RequestPayload(record.json, identifiers), record.uuid)
                // Removed before the result is checked, for success and failure alike.
                storage.delete("reports", listOf(EventParam("_id", Value.LongValue(record.idKey))))
                if (result is ReportResult.ReportSuccess) {
                    // Only the events packed into this record are deleted, by _id. Events stored
                    // during the send stay for the next send, and !! holds because _id was
                    // selected.
                    events.forEach { storage.delete("events", listOf(EventParam("_id", it.findValue("_id")!!))) }
                    Logger.info("[Report] Report ${record.uuid} sent with ${events.size} events", null)
                    FlushPendingAction(this)
                } else {
                    ClearFlagsAction(this)
                }
            }
        } catch (e: Exception) {
            // Any failure is logged, and the events stay stored.
            Logger.error("[Report] Report could not be sent", e)
            ClearFlagsAction(this)
        }
        // Runs under the same lock as sendReport, so the flag changes never interleave with a new
        // request.
        synchronized(this) { end() }
    }

    private companion object {
        /**
         * These constants are written into every package; the sender thread is a daemon.
         */
        const val SDK_VERSION = "1.0"
        const val SDK_CODE_VERSION = 1L
        const val INSTALLATION_SOURCE = "unknown"
        val sender = Executors.newSingleThreadExecutor { Thread(it, "analytics-report").apply { isDaemon = true } }
    }
}
