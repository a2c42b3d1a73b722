/*
 * ReportService deletes the sent events only on ReportSuccess; any other result keeps them.
 */
package app.sdk.analytics.core.backend.api

/**
 * Whether a report was received.
 */
sealed class ReportResult {
    object ReportSuccess : ReportResult()
    object ReportFailure : ReportResult()
}
