package report.callbacks

import com.devtodev.analytics.internal.services.ReportService

internal class FlushPendingAction(val reportService: ReportService) : () -> Unit {
    override fun invoke() {
        // g_3 is always cleared. h_3 is cleared before a() runs, so if a() sets it again, it stays
        // set.
        reportService.g_3 = false
        if(reportService.h_3){
            reportService.h_3 = false
            reportService.a()
        }
    }
}
