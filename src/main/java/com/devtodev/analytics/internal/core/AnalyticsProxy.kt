/*
 * onEventAdded does nothing until Core has a servicesFactory, because a null factory ends the ?.
 * chain. ReportService merges calls that arrive during a send.
 */
package com.devtodev.analytics.internal.core

import com.devtodev.analytics.internal.logger.Logger

/**
 * Told by the trackers what happened: an event was stored (a report send is asked for), or a
 * call found no service.
 */
class AnalyticsProxy {
    fun onEventAdded() {
        Core.servicesFactory?.reportService?.sendReport()
    }

    fun onServiceUnavailable(methodName: String) {
        Logger.error("In the $methodName method an error has occurred: The SDK is not initialized yet!", null)
    }
}
