/*
 * Serialises a purchase event into a JSON string: code, timestamp, pushId, an optional button and
 * an optional inProgress wrapped in a one-element array. The json getter rebuilds the string on
 * every read. equals and hashCode cover all five properties, so two events that differ only in
 * null versus empty inProgress are unequal even though their JSON is the same.
 */
package telemetry.event

import org.json.JSONArray
import org.json.JSONObject
import app.analytics.event.JsonEvent

internal class PurchaseEvent(
        override val code: String,
        val timestamp: Long,
        val pushId: Int,
        val button: String?,
        val inProgress: String? = null) : JsonEvent {

    override fun equals(other: Any?): Boolean {
        if (this === other) return true

        if (other !is PurchaseEvent) return false

        if (code != other.code) return false
        if (timestamp != other.timestamp) return false
        if (pushId != other.pushId) return false
        if (button != other.button) return false
        if (inProgress != other.inProgress) return false

        return true
    }

    override fun hashCode(): Int {
        var result = code.hashCode()
        result = 31 * result + timestamp.hashCode()
        result = 31 * result + pushId.hashCode()
        // Nulls add 0, and multiplying by 31 at each step keeps field order significant, so
        // swapping the button and inProgress values changes the hash.
        result = 31 * result + (button?.hashCode() ?: 0)
        result = 31 * result + (inProgress?.hashCode() ?: 0)
        return result
    }

    override val json: String
        get() {
            val json = JSONObject()
            json.accumulate("code", code)
            json.accumulate("timestamp", timestamp)
            json.accumulate("pushId", pushId)
            // Unlike inProgress, button is not checked for emptiness, so "" still produces a
            // "button" key.
            button?.let {
                json.accumulate("button", it)
            }

            // inProgress is sent as a one-element array, so "ab" becomes ["ab"]. A null or empty
            // value leaves the key out.
            inProgress?.let {
                if (it.isNotEmpty()) {
                    val inProgressArr = JSONArray()
                    inProgressArr.put(inProgress)
                    json.accumulate("inProgress", inProgressArr)
                }
            }

            return json.toString()
        }

    /**
     * inProgress prints here as the raw string, not as the array the JSON holds.
     */
    override fun toString(): String {
        val strBuff = StringBuffer()
        strBuff.append("\n\t code: $code" + "\n")
        strBuff.append("\t timestamp: $timestamp" + "\n")
        strBuff.append("\t pushId: $pushId" + "\n")
        // Like the JSON, this prints button whenever it is non-null, even when empty.
        button?.let {
            strBuff.append("\t button: $button" + "\n")
        }
        if (inProgress != null && inProgress.isNotEmpty()) {
            strBuff.append("\t inProgress: $inProgress" + "\n")
        }

        return strBuff.toString()
    }
}
