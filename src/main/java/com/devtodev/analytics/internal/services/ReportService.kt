package com.devtodev.analytics.internal.services

import app.sdk.analytics.core.backend.api.BackendApi
import com.devtodev.analytics.internal.storage.Storage
import report.callbacks.FlushPendingAction

/**
 * Sends what is stored as a report. g_3: a send is under way; h_3: another send was asked for
 * meanwhile.
 */
class ReportService internal constructor(
    internal val storage: Storage,
    val backend: BackendApi,
    val appKey: String,
    val userId: Long
) {
    @Volatile
    var g_3 = false
    @Volatile
    var h_3 = false

    fun a() {
        if (g_3) {
            h_3 = true
            return
        }
        g_3 = true
        FlushPendingAction(this).invoke()
    }
}
