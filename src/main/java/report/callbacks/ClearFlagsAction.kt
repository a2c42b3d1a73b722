package report.callbacks

import com.devtodev.analytics.internal.services.ReportService

internal class ClearFlagsAction(val reportService: ReportService) : () -> Unit {
    override fun invoke() {
        // Clears both flags and, unlike FlushPendingAction, never calls sendReport().
        reportService.isSendPending = false
        reportService.isSending = false
    }
}
