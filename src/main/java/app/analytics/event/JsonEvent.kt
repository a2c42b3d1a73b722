package app.analytics.event

/**
 * The same event type as app.event.JsonEvent, under the name this package imports.
 */
typealias JsonEvent = app.event.JsonEvent
