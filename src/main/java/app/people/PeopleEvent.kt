/*
 * Builds a people event with code "pl" that carries typed values and renders them as a JSON string
 * or as indented log text. For json, each PeopleValue subtype is unwrapped to its plain value,
 * while toString formats values through toJson. The timestamp is taken at construction and is left
 * out of equals and hashCode. Events with the same level, sessionId, parameters and inProgress are
 * therefore equal.
 */
package app.people

import app.event.JsonEvent
import app.mapper.toJson
import org.json.JSONArray
import org.json.JSONObject

class PeopleEvent(
    /**
     * Event level
     */
    val level: Long,
    /**
     * Session id
     */
    val sessionId: Long,
    /**
     * Event properties
     */
    val parameters: Map<String, PeopleValue>?,
    /**
     * Event inProgress
     */
    val inProgress: List<String>?
): JsonEvent {
    override val code: String
        get() = "pl"
    val timestamp: Long = System.currentTimeMillis()
    override val json: String
        get() {
            val obj = JSONObject()
            obj.accumulate("code", code)
            obj.accumulate("timestamp", timestamp)
            obj.accumulate("level", level)
            obj.accumulate("sessionId", sessionId)
            // Unlike inProgress, parameters is never omitted: a null map writes "parameters": null
            // and an empty map writes "parameters": {}.
            if (parameters == null) {
                obj.accumulate("parameters", JSONObject.NULL)
            } else {
                val paramsObj = JSONObject()
                parameters.forEach { (key, value) ->
                    when (value) {
                        is PeopleParameterString -> {
                            paramsObj.accumulate(key, value.value)
                        }
                        is PeopleParameterLong -> {
                            paramsObj.accumulate(key, value.value)
                        }
                        is PeopleParameterGender -> {
                            // Writes the value property of the wrapped DTDGender, not the enum
                            // constant itself.
                            paramsObj.accumulate(key, value.value.value)
                        }
                        is PeopleParameterBoolean -> {
                            paramsObj.accumulate(key, value.value)
                        }
                        is PeopleParameterDouble -> {
                            // A NaN or infinite double makes org.json throw JSONException here,
                            // which aborts the whole json read.
                            paramsObj.accumulate(key, value.value)
                        }
                        is PeopleParameterEmpty -> {
                            // The key stays present with an explicit JSON null, e.g. {"age":
                            // null}.
                            paramsObj.accumulate(key, JSONObject.NULL)
                        }
                    }
                }
                obj.accumulate("parameters", paramsObj)
            }
            inProgress?.takeIf { it.isNotEmpty() }?.let {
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

    override fun toString(): String {
        val sb = java.lang.StringBuffer()
        sb.append("\n\t code: $code\n")
        sb.append("\t timestamp: $timestamp\n")
        sb.append("\t level: $level\n")
        sb.append("\t sessionId: $sessionId\n")
        parameters?.takeIf { it.isNotEmpty() }?.let {
            sb.append("\t parameters: \n")
            // Entries are joined by ",\n" with no newline after the last one, which is why the
            // inProgress line starts with its own newline.
            sb.append(parameters.map {
                "\t\t" + "key: ${it.key} value: ${it.value.toJson()}"
            }.joinToString(separator = ",\n"))
        }
        inProgress?.takeIf { it.isNotEmpty() }?.let {
            sb.append("\n\t inProgress: $inProgress\n")
        }
        return sb.toString()
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is PeopleEvent) return false

        if (level != other.level) return false
        if (sessionId != other.sessionId) return false
        if (parameters != other.parameters) return false
        if (inProgress != other.inProgress) return false

        return true
    }

    override fun hashCode(): Int {
        var result = level.hashCode()
        result = 31 * result + sessionId.hashCode()
        result = 31 * result + (parameters?.hashCode() ?: 0)
        result = 31 * result + (inProgress?.hashCode() ?: 0)
        return result
    }
}
