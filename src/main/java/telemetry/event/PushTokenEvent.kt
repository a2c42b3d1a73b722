package telemetry.event

import org.json.JSONObject
import app.analytics.event.JsonEvent

/**
 *  Event carrying a push token
 *
 *  @param code The code that identify this type of event
 *
 *  @param timestamp The exact point in time when it was recorded
 *
 *  @param token The push token
 *
 *  @param isAllowed Whether push is allowed
 *
 */
internal class PushTokenEvent(
        override val code: String,
        val timestamp: Long,
        val token: String,
        val isAllowed: Boolean) : JsonEvent {

    override val json: String
        get() {
            val json = JSONObject()

            // The JSON always says "pt" whatever code holds, while equals, hashCode and toString
            // use the code property.
            json.accumulate("code", "pt")
            json.accumulate("timestamp", timestamp)
            json.accumulate("token", token)
            json.accumulate("isAllowed", isAllowed)

            return json.toString()
        }

    /**
     * Every field is compared, timestamp included.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true

        if (other !is PushTokenEvent) return false

        if (code != other.code) return false
        if (timestamp != other.timestamp) return false
        if (token != other.token) return false
        if (isAllowed != other.isAllowed) return false

        return true
    }

    override fun hashCode(): Int {
        var result = code.hashCode()
        result = 31 * result + timestamp.hashCode()
        result = 31 * result + token.hashCode()
        // The Boolean folds in as 1 or 0, in the same 31-multiplier chain as the other fields.
        result = 31 * result + (if (isAllowed) 1 else 0)
        return result
    }

    override fun toString(): String {
        val strBuff = StringBuffer()
        strBuff.append("\n\t code: $code" + "\n")
        strBuff.append("\t timestamp: $timestamp" + "\n")
        strBuff.append("\t token: $token" + "\n")
        strBuff.append("\t isAllowed: $isAllowed" + "\n")

        return strBuff.toString()
    }
}
