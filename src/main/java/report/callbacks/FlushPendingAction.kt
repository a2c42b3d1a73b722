package report.callbacks

import com.devtodev.analytics.internal.services.ReportService

internal class FlushPendingAction(val reportService: ReportService) : () -> Unit {
    override fun invoke() {
        // isSending is always cleared. isSendPending is cleared before sendReport() runs, so if
        // sendReport() sets it again, it stays set.
        reportService.isSending = false
        if(reportService.isSendPending){
            reportService.isSendPending = false
            reportService.sendReport()
        }
    }
}
