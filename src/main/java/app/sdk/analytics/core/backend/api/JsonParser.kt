/*
 * Turns response bodies into results and never lets a parse failure out: every exception becomes
 * the error result instead.
 */
package app.sdk.analytics.core.backend.api

import com.devtodev.analytics.internal.backend.BackendConfig
import com.devtodev.analytics.internal.backend.ConfigErr
import org.json.JSONObject

/**
 * Reads the backend's answers to the config and identification calls.
 */
class JsonParser {
    /**
     * {"exclude": {"code": ["key", ...]}}; a body that is not JSON gives ConfigErr.
     */
    fun parseConfig(json: String): BackendConfig = try {
        // A missing or non-object exclude gives an empty map. For example,
        // {"exclude":{"e":["a","b","a"]}} gives e to {a, b}, because duplicates collapse into the
        // set.
        val exclude = JSONObject(json).optJSONObject("exclude") ?: JSONObject()
        BackendConfig(exclude.keys().asSequence().associateWith { code ->
            exclude.getJSONArray(code).let { arr -> (0 until arr.length()).map { arr.getString(it) }.toSet() }
        })
    } catch (e: Exception) {
        // A body that is not JSON, or a code whose value is not an array, ends here.
        ConfigErr
    }

    /**
     * {"devtodevId": id, "crossPlatformDevtodevId"?: id, "timestamp"?: time}; anything else gives
     * IdentificationNone.
     */
    fun parseIdentification(json: String): IdentificationResult = try {
        // A missing or non-numeric devtodevId throws into the catch. An optional id that is
        // present but not a number also throws, so the whole answer becomes IdentificationNone.
        val obj = JSONObject(json)
        Identification(
            obj.getLong("devtodevId"),
            if (obj.has("crossPlatformDevtodevId")) obj.getLong("crossPlatformDevtodevId") else null,
            if (obj.has("timestamp")) obj.getLong("timestamp") else null
        )
    } catch (e: Exception) {
        IdentificationNone
    }
}
