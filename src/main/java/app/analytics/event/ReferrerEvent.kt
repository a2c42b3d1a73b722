/*
 * Describes one referrer or campaign event and turns it into a JSON string under code "rf", a
 * readable multi-line dump, and a value for equality checks. All fields except the creation
 * timestamp are optional. The JSON getter rebuilds the object on every read and leaves out null
 * fields. equals and hashCode compare only the eight constructor fields, so two events made at
 * different times with the same data are equal.
 */
package app.analytics.event

import org.json.JSONArray
import org.json.JSONObject

class ReferrerEvent(val sessionId: Long? = null,
                    val source: String? = null,
                    val encryptedSource: String? = null,
                    val campaign: String? = null,
                    val content: String? = null,
                    val medium: String? = null,
                    val term: String? = null,
                    val inProgress: String? = null) : JsonEvent {

    override val code = "rf"
    /**
     * Taken once when the object is built, so a delayed json read still reports the creation time.
     */
    val timestamp = System.currentTimeMillis()

    /**
     * Each read builds a fresh JSONObject, and accumulate with a null value adds no key, so a
     * missing source or campaign is left out rather than written as null.
     */
    override val json: String get() = JSONObject().apply {
        accumulate("code", code)
        accumulate("timestamp", timestamp)
        accumulate("sessionId", sessionId)
        accumulate("source", source)
        accumulate("encrypted_source", encryptedSource)
        accumulate("campaign", campaign)
        accumulate("content", content)
        accumulate("medium", medium)
        accumulate("term", term)
        // inProgress is one string sent as a one-element array, so "a" becomes ["a"]; null and ""
        // both leave the key out.
        if (inProgress?.isNotEmpty() == true) {
            val json = JSONArray()
            json.put(inProgress)
            accumulate("inProgress", json)
        }
    }.toString()

    override fun toString(): String = StringBuffer().apply {
        append("\n\t code: $code\n")
        append("\t timestamp: $timestamp\n")
        append("\t sessionId: $sessionId\n")
        // sessionId prints "null" when absent, but each optional field below is skipped entirely
        // when null.
        source?.let { append("\t source: $it\n") }
        encryptedSource?.let { append("\t encrypted_source: $it\n") }
        campaign?.let { append("\t campaign: $it\n") }
        content?.let { append("\t content: $it\n") }
        medium?.let { append("\t medium: $it\n") }
        term?.let { append("\t term: $it\n") }
        inProgress?.let { if (it.isNotEmpty()) append("\t inProgress: $inProgress\n") }
    }.toString()


    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ReferrerEvent) return false

        if (sessionId != other.sessionId) return false
        if (source != other.source) return false
        if (encryptedSource != other.encryptedSource) return false
        if (campaign != other.campaign) return false
        if (content != other.content) return false
        if (medium != other.medium) return false
        if (term != other.term) return false
        if (inProgress != other.inProgress) return false

        return true
    }

    override fun hashCode(): Int {
        var result = sessionId?.hashCode() ?: 0
        result = 31 * result + (source?.hashCode() ?: 0)
        result = 31 * result + (encryptedSource?.hashCode() ?: 0)
        result = 31 * result + (campaign?.hashCode() ?: 0)
        result = 31 * result + (content?.hashCode() ?: 0)
        result = 31 * result + (medium?.hashCode() ?: 0)
        result = 31 * result + (term?.hashCode() ?: 0)
        result = 31 * result + (inProgress?.hashCode() ?: 0)
        return result
    }
}
