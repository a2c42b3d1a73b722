/*
 * Builds a nested object from the resources' entries and puts it into json under name, which
 * replaces any value already stored there.
 */
package analytics.json

import app.analytics.event.Resources
import org.json.JSONObject

/**
 * Writes the resources under name as {"resource": amount, ...}; null or empty resources leave
 * the key out.
 */
fun addResources(name: String, resources: Resources?, json: JSONObject) {
    if (resources == null || resources.resource.isEmpty()) return
    val obj = JSONObject()
    resources.resource.forEach { (k, v) -> obj.put(k, v) }
    json.put(name, obj)
}
