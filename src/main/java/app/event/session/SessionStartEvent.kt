/*
 * Models the start of a session with a caller-supplied timestamp, a level and optional inProgress
 * strings, and renders them as JSON tagged "ss" and as a tab-indented text dump. Unlike the
 * session-end and social events, the timestamp is a constructor value and takes part in equals and
 * hashCode.
 */
package app.event.session

import app.event.JsonEvent
import org.json.JSONArray
import org.json.JSONObject

class SessionStartEvent(
    val timestamp: Long,
    val level: Int,
    val inProgress: List<String>?
) : JsonEvent {

    override val code: String
        get() = "ss"

    override val json: String
        get() = JSONObject().apply {
            // accumulate acts like put here because each key is written once; org.json would turn
            // a repeated key into an array.
            accumulate("code", "ss")
            accumulate("timestamp", timestamp)
            accumulate("level", level)

            // Null and empty lists both leave out the inProgress key, here and in toString.
            inProgress?.let {
                if (it.isNotEmpty()) {
                    val jsonArray = JSONArray()
                    for (elem in it) {
                        jsonArray.put(elem)
                    }
                    accumulate("inProgress", jsonArray)
                }
            }
        }.toString()

    override fun toString(): String {
        val sb = StringBuffer()

        sb.append("\n\t code: $code\n")
        sb.append("\t timestamp: $timestamp\n")
        sb.append("\t level: $level\n")

        inProgress?.let {
            if (it.isNotEmpty()) {
                sb.append("\t inProgress: $inProgress\n")
            }
        }

        return sb.toString()
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is SessionStartEvent) return false

        if (timestamp != other.timestamp) return false
        if (level != other.level) return false
        if (inProgress != other.inProgress) return false

        return true
    }

    override fun hashCode(): Int {
        var result = timestamp.hashCode()
        result = 31 * result + level.hashCode()
        result = 31 * result + inProgress.hashCode()

        return result
    }
}
