/*
 * Builds JSON request content whose headers carry the caller's identifiers. DeviceId is always
 * sent, each other identifier only when it is not null, converted with toString where it is not a
 * string. A fixed X-Id-Encoding header of base64 is added as well.
 */
package unnamed

import com.devtodev.analytics.internal.backend.Identifiers
import com.devtodev.analytics.internal.network.IRequestContent

import app.sdk.analytics.core.backend.api.JsonRequestContent

class IdentifiersContentFactory : ContentFactory {

    override fun createContent(json: String, ids: Identifiers): IRequestContent {
        val headers = mutableMapOf<String, String>()

        with(ids) {
            headers["DeviceId"] = deviceId
            // A null identifier adds no header at all rather than an empty one.
            ids.previousDeviceId?.let { headers["PreviousDeviceId"] = it }
            ids.userId?.let { headers["UserId"] = it }
            ids.previousUserId?.let { headers["PreviousUserId"] = it }
            ids.devtodevId?.let { headers["DevtodevId"] = it.toString() }
            crossPlatformDevtodevId?.let { headers["CrossPlatformDevtodevId"] = it.toString() }
            ids.devtodevIdTimestamp?.let { headers["DevtodevIdTimestamp"] = it.toString() }
        }
        // Added unconditionally, so this header is present on every request whatever the
        // identifiers are.
        headers["X-Id-Encoding"] = "base64"

        return JsonRequestContent(json, headers)
    }
}
