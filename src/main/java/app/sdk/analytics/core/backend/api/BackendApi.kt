/*
 * Each call returns its parsed answer directly, so the calling thread waits for it. Core calls
 * fetchConfig on the incoming queue, and ReportService calls sendReport, with the record's uuid,
 * on its sender thread.
 */
package app.sdk.analytics.core.backend.api

import analytics.messaging.model.MessagingCategories
import com.devtodev.analytics.external.anticheat.DTDVerifyResponse
import com.devtodev.analytics.internal.backend.BackendConfig

/**
 * The calls to the analytics backend.
 */
interface BackendApi {
    fun fetchConfig(appId: String, message: RequestPayload): BackendConfig
    fun fetchIdentification(appId: String, message: RequestPayload): IdentificationResult
    fun verifyPayment(appId: String, message: RequestPayload): DTDVerifyResponse
    fun fetchMessagingConfig(appId: String, message: RequestPayload): MessagingCategories
    fun sendReport(appId: String, message: RequestPayload, reportUuid: String): ReportResult
}
