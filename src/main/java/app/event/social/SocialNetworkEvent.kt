/*
 * Models a social network event for a session at a level, naming the network and carrying optional
 * inProgress strings, and renders it as JSON and as a tab-indented text dump. code is a stored
 * "sc" value that the JSON reuses, and the timestamp is read from the clock at construction.
 * equals and hashCode cover level, sessionId, socialNetwork and inProgress but not the timestamp,
 * so two events built at different moments from the same data compare equal.
 */
package app.event.social

import app.event.JsonEvent
import org.json.JSONArray
import org.json.JSONObject

class SocialNetworkEvent(
    val level: Int,
    val sessionId: Long,
    val socialNetwork: String,
    val inProgress: List<String>?
) : JsonEvent {

    override val code: String = "sc"

    val timestamp = System.currentTimeMillis()

    override val json: String
        get() = JSONObject().apply {
            accumulate("code", code)
            accumulate("timestamp", timestamp)
            accumulate("level", level)
            accumulate("sessionId", sessionId)
            accumulate("socialNetwork", socialNetwork)

            // The inProgress array is added only when the list is non-null and non-empty; toString
            // follows the same rule.
            inProgress?.let {
                if (it.isNotEmpty()) {
                    val progress = JSONArray()
                    for (elem in it) {
                        progress.put(elem)
                    }
                    accumulate("inProgress", progress)
                }
            }
        }.toString()

    override fun toString(): String {
        val sb = StringBuffer()

        sb.append("\n\t code: $code\n")
        sb.append("\t timestamp: $timestamp\n")
        sb.append("\t level: $level\n")
        sb.append("\t sessionId: $sessionId\n")
        sb.append("\t socialNetwork: $socialNetwork\n")

        inProgress?.let {
            if (it.isNotEmpty()) {
                sb.append("\t inProgress: $inProgress\n")
            }
        }

        return sb.toString()
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is SocialNetworkEvent) return false

        if (level != other.level) return false
        if (sessionId != other.sessionId) return false
        if (socialNetwork != other.socialNetwork) return false
        if (inProgress != other.inProgress) return false

        return true
    }

    override fun hashCode(): Int {
        var result = level.hashCode()
        result = 31 * result + sessionId.hashCode()
        result = 31 * result + socialNetwork.hashCode()
        // A null inProgress hashes to 0 through Kotlin's nullable hashCode.
        result = 31 * result + inProgress.hashCode()

        return result
    }
}
