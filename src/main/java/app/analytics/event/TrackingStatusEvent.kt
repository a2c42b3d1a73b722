/*
 * Records whether tracking is allowed as a JSON event with code "ts", stamped with its creation
 * time.
 */
package app.analytics.event

import org.json.JSONObject

class TrackingStatusEvent(val trackingAllowed: Boolean): JsonEvent {

    val timestamp = System.currentTimeMillis()
    override val code = "ts"

    override val json: String get() = JSONObject().apply {
        accumulate("code", code)
        accumulate("timestamp", timestamp)
        accumulate("trackingAllowed", trackingAllowed)
    }.toString()

    override fun toString(): String = StringBuffer().apply {
        append("\n\t code: $code\n")
        append("\t timestamp: $timestamp\n")
        append("\t trackingAllowed: $trackingAllowed\n")
    }.toString()

    /**
     * Equality depends only on the flag, so events made at different times with the same setting
     * are equal; hashCode maps true to 1 and false to 0 to agree with it.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is TrackingStatusEvent) return false

        return trackingAllowed == other.trackingAllowed
    }

    override fun hashCode(): Int {
        return if (trackingAllowed) 1 else 0
    }

}
