/*
 * Formats a log payload as JSON indented by two spaces when it parses as an array or object; any
 * other text is returned unchanged.
 */
package com.devtodev.analytics.internal.utils

import org.json.JSONArray
import org.json.JSONObject

object JsonPretty {
    /**
     * JSON text indented for the log; other text as it is.
     */
    fun toPrettyJson(text: String): String = try {
        if (text.trimStart().startsWith("[")) JSONArray(text).toString(2) else JSONObject(text).toString(2)
    } catch (e: Exception) {
        text
    }
}
