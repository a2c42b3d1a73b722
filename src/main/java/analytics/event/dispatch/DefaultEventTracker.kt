/*
 * Records progress, purchase and push-token events directly. Each method builds an event tagged
 * with a fixed short code and hands it to the events service, which is taken from the factory once
 * at construction. It then calls Core.analyticsProxy.onEventAdded() so the proxy learns that an
 * event was added.
 */
package analytics.event.dispatch

import android.content.Context
import com.devtodev.analytics.internal.core.Core
import com.devtodev.analytics.internal.core.ServicesFactory
import com.devtodev.analytics.internal.services.IEventsService
import telemetry.event.ProgressEvent
import telemetry.event.PurchaseEvent
import telemetry.event.PushTokenEvent

class DefaultEventTracker(
    servicesFactory: ServicesFactory,
    context: Context,
) : EventTracker {

    val eventsService: IEventsService =
        servicesFactory.eventsService

    override fun trackPushToken(token: String, isAllowed: Boolean) {
        // Unlike the other two methods, the timestamp here comes from the clock at call time, not
        // from the caller.
        eventsService.addEvent(PushTokenEvent("pt", System.currentTimeMillis(), token, isAllowed))
        Core.analyticsProxy.onEventAdded()
    }

    override fun trackProgress(time: Long, level: Int) {
        eventsService.addEvent(ProgressEvent("pr", time, level))
        Core.analyticsProxy.onEventAdded()
    }

    override fun trackPurchase(time: Long, revenue: Int, transactionId: String?) {
        eventsService.addEvent(PurchaseEvent("po", time, revenue, transactionId))
        Core.analyticsProxy.onEventAdded()
    }
}
