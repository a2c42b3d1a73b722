/*
 * Builds an event with code "ce" that renders itself either as a JSON string or as an indented
 * text block for logs. The timestamp is captured once at construction, and json is rebuilt from
 * the constructor values on every read. Equality and hashing cover level, sessionId, name,
 * parameters and inProgress but leave out the timestamp, so two events with the same values made
 * at different moments compare equal.
 */
package app.event.json

import app.event.JsonEvent
import org.json.JSONArray
import org.json.JSONObject

class CustomEvent(
    /**
     * Event level
     */
    val level: Int,
    /**
     * Session id
     */
    val sessionId: Long,
    /**
     * Event name
     */
    val name: String,
    /**
     * Event properties
     */
    val parameters: Map<String, Any>?,
    /**
     * Event inProgress
     */
    val inProgress: List<String>?
) : JsonEvent {
    override val code: String = "ce"
    /**
     * Map keys are unique, so each accumulate here acts like put. Parameters are written only for
     * a non-null, non-empty map, and inProgress only for a non-null, non-empty list; otherwise the
     * key is absent rather than null. For example, an empty parameters map and a null inProgress
     * give only code, timestamp, level, sessionId and name.
     */
    override val json: String
        get() {
            var obj = JSONObject()
            obj.accumulate("code", code)
            obj.accumulate("timestamp", timestamp)
            obj.accumulate("level", level)
            obj.accumulate("sessionId", sessionId)
            obj.accumulate("name", name)
            parameters?.takeIf {
                it.isNotEmpty()
            }?.let {
                var paramsObj = JSONObject()
                it.forEach {
                    paramsObj.accumulate(it.key, it.value)
                }
                obj.accumulate("parameters", paramsObj)
            }
            inProgress?.takeIf { it.isNotEmpty() }?.let { it ->
                val jsonArray = JSONArray().also {
                    it.apply {
                        inProgress.forEach { inProgressName ->
                            put(inProgressName)
                        }
                    }
                }
                obj.accumulate("inProgress", jsonArray)
            }
            return obj.toString()
        }
    /**
     * Taken from the wall clock when the object is constructed, not when json is read, so repeated
     * reads of json carry the same timestamp.
     */
    val timestamp: Long = System.currentTimeMillis()

    override fun toString(): String {
        val sb = StringBuffer()
        sb.append("\n\t code: $code\n")
        sb.append("\t timestamp: $timestamp\n")
        sb.append("\t level: $level\n")
        sb.append("\t sessionId: $sessionId\n")
        sb.append("\t name: $name\n")
        parameters?.takeIf {
            it.isNotEmpty()
        }?.let {
            sb.append("\t parameters: \n")
            parameters.forEach {
                val key = it.key
                // Entries with an empty key are dropped from this text form only; json still
                // writes them.
                if (key.isNotEmpty()) {
                    sb.append("\t\tparameter key: $key value: ${it.value} \n")
                }
            }
        }
        inProgress?.takeIf { it.isNotEmpty() }?.let {
            sb.append("\t inProgress: $inProgress\n")
        }
        return sb.toString()
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is CustomEvent) return false

        if (level != other.level) return false
        if (sessionId != other.sessionId) return false
        if (name != other.name) return false
        if (parameters != other.parameters) return false
        if (inProgress != other.inProgress) return false

        return true
    }

    override fun hashCode(): Int {
        var result = level.hashCode()
        result = 31 * result + sessionId.hashCode()
        result = 31 * result + name.hashCode()
        result = 31 * result + (parameters?.hashCode() ?: 0)
        result = 31 * result + (inProgress?.hashCode() ?: 0)
        return result
    }
}
