/*
 * EventsService stores code and json as the columns of one events row.
 */
package app.event

/**
 * An event as the backend receives it: its code and its JSON text.
 */
interface JsonEvent {
    val code: String
    val json: String
}
