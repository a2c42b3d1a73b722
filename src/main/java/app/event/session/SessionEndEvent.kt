/*
 * Models the end of a session, carrying its id, level, length and optional inProgress strings, and
 * renders them as a JSON string tagged "ue" and as a tab-indented text dump. The timestamp is read
 * from the clock at construction and appears in both outputs. equals and hashCode skip it, so
 * equal data built at different moments compares equal.
 */
package app.event.session

import app.event.JsonEvent
import org.json.JSONArray
import org.json.JSONObject

class SessionEndEvent(
    val sessionId: Long,
    val level: Int,
    val length: Long,
    val inProgress: List<String>?
) : JsonEvent {

    val timestamp = System.currentTimeMillis()

    override val code: String
        get() = "ue"

    override val json: String
        get() = JSONObject().apply {
            accumulate("code", "ue")
            accumulate("timestamp", timestamp)
            accumulate("sessionId", sessionId)
            accumulate("level", level)
            accumulate("length", length)

            // The inProgress key appears only for a non-null, non-empty list, so null and empty
            // give the same JSON, although equals still treats them as different.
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
        sb.append("\t sessionId: $sessionId\n")
        sb.append("\t level: $level\n")
        sb.append("\t length: $length\n")

        inProgress?.let {
            if (it.isNotEmpty()) {
                sb.append("\t inProgress: $inProgress\n")
            }
        }

        return sb.toString()
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is SessionEndEvent) return false

        if (sessionId != other.sessionId) return false
        if (level != other.level) return false
        if (length != other.length) return false
        if (inProgress != other.inProgress) return false

        return true
    }

    override fun hashCode(): Int {
        var result = sessionId.hashCode()
        result = 31 * result + level.hashCode()
        result = 31 * result + length.hashCode()
        // A null inProgress contributes 0 through Kotlin's nullable hashCode, which keeps hashCode
        // consistent with equals.
        result = 31 * result + inProgress.hashCode()

        return result
    }
}
