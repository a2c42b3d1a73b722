/*
 * Converts people values and report packages to and from org.json. Each people value is written as
 * a typed wrapper, so peopleValuesFromJson can rebuild the same subclass. PackageInfo.toJson
 * embeds each stored event text as a nested object rather than a string.
 */
package app.mapper

import app.people.PeopleParameterBoolean
import app.people.PeopleParameterDouble
import app.people.PeopleParameterEmpty
import app.people.PeopleParameterGender
import app.people.PeopleParameterLong
import app.people.PeopleParameterString
import app.people.PeopleValue
import app.storage.packages.PackageInfo
import com.devtodev.analytics.external.people.DTDGender
import org.json.JSONArray
import org.json.JSONObject

/**
 * A people value with its kind, {"type": kind, "value": value}, so that it reads back as the same
 * kind (JSON alone can't tell 2.0 from 2).
 */
fun PeopleValue.toJson(): JSONObject = JSONObject().apply {
    // this@toJson names the receiver, because inside apply this is the JSONObject. A gender stores
    // its int, so Female is written as {"type":"gender","value":2}, and an empty value has no
    // value key.
    when (val v = this@toJson) {
        is PeopleParameterString -> put("type", "string").put("value", v.value)
        is PeopleParameterLong -> put("type", "long").put("value", v.value)
        is PeopleParameterDouble -> put("type", "double").put("value", v.value)
        is PeopleParameterBoolean -> put("type", "boolean").put("value", v.value)
        is PeopleParameterGender -> put("type", "gender").put("value", v.value.value)
        is PeopleParameterEmpty -> put("type", "empty")
    }
}

/**
 * People properties as a JSON object text, each key with its value's toJson.
 */
fun Map<String, PeopleValue>.toJson(): String =
    JSONObject().also { obj -> forEach { (k, v) -> obj.put(k, v.toJson()) } }.toString()

/**
 * Reads back what Map<String, PeopleValue>.toJson wrote.
 */
fun peopleValuesFromJson(json: String): MutableMap<String, PeopleValue> {
    // Blank text and an empty JSON array "[]" both read as no properties. Any other text must be a
    // JSON object, or JSONObject throws.
    val obj = if (json.isBlank() || json == "[]") JSONObject() else JSONObject(json)
    val map = mutableMapOf<String, PeopleValue>()
    for (key in obj.keys()) {
        // Each entry must itself be an object with a type key; a plain value makes getJSONObject
        // throw a JSONException.
        val item = obj.getJSONObject(key)
        map[key] = when (item.getString("type")) {
            "string" -> PeopleParameterString(item.getString("value"))
            "long" -> PeopleParameterLong(item.getLong("value"))
            "double" -> PeopleParameterDouble(item.getDouble("value"))
            "boolean" -> PeopleParameterBoolean(item.getBoolean("value"))
            "gender" -> PeopleParameterGender(DTDGender.values().first { it.value == item.getInt("value") })
            else -> PeopleParameterEmpty()
        }
    }
    return map
}

/**
 * A package of a report: its metadata (null fields left out) and its events' JSON objects.
 */
fun PackageInfo.toJson(): JSONObject = JSONObject().apply {
    // put is used for the fields that are always present. putOpt does nothing when its value is
    // null, so those keys are left out.
    put("language", language)
    putOpt("appVersion", appVersion)
    putOpt("appBuildVersion", appBuildVersion)
    put("sdkVersion", sdkVersion)
    put("sdkCodeVersion", sdkCodeVersion)
    putOpt("bundle", bundle)
    putOpt("engine", engine)
    put("installationSource", installationSource)
    // Each event string is parsed into an object, so a text that is not valid JSON throws. Null
    // events leave out the key, and an empty list gives [].
    events?.let { list -> put("events", JSONArray().also { arr -> list.forEach { arr.put(JSONObject(it)) } }) }
}
