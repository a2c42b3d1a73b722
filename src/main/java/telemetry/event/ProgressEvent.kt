/*
 * Serialises a progress event with code, timestamp, pushId and an optional inProgress value into a
 * JSON string. The json getter builds a fresh JSONObject on every read. equals and hashCode cover
 * all four properties, and toString prints one tab-indented line per field for logs.
 */
package telemetry.event

import org.json.JSONArray
import org.json.JSONObject
import app.analytics.event.JsonEvent

/**
 *  @param timestamp The exact point in time when it was recorded
 *
 *  @param pushId The push identifier
 *
 */
internal class ProgressEvent(
        override val code: String,
        val timestamp: Long,
        val pushId: Int,
        val inProgress: String? = null) : JsonEvent {


    override val json: String
        get() {
            val json = JSONObject()

            // Each key is added once to a new object, so accumulate acts as a plain put here; if a
            // key were added twice it would become an array.
            json.accumulate("code", code)
            json.accumulate("timestamp", timestamp)
            json.accumulate("pushId", pushId)
            // inProgress is sent as a one-element array, so "ab" becomes ["ab"]. A null or empty
            // string omits the key.
            inProgress?.let {
                if (inProgress.isNotEmpty()) {
                    val inProgressArr = JSONArray()
                    inProgressArr.put(inProgress)
                    json.accumulate("inProgress", inProgressArr)
                }
            }

            return json.toString()
        }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true

        if (other !is ProgressEvent) return false

        if (code != other.code) return false
        if (timestamp != other.timestamp) return false
        if (pushId != other.pushId) return false
        if (inProgress != other.inProgress) return false

        return true
    }

    override fun hashCode(): Int {
        var result = code.hashCode()
        result = 31 * result + timestamp.hashCode()
        result = 31 * result + pushId.hashCode()
        // A null inProgress adds 0, so null and "" hash and compare differently even though both
        // leave the key out of the JSON.
        result = 31 * result + (inProgress?.hashCode() ?: 0)

        return result
    }

    override fun toString(): String {
        val strBuff = StringBuffer()
        strBuff.append("\n\t code: $code" + "\n")
        strBuff.append("\t timestamp: $timestamp" + "\n")
        strBuff.append("\t pushId: $pushId" + "\n")
        // Empty inProgress is skipped here too, so the log matches what the JSON carries.
        inProgress?.let {
            if (it.isNotEmpty()) {
                strBuff.append("\t inProgress: $inProgress" + "\n")
            }
        }

        return strBuff.toString()
    }
}
