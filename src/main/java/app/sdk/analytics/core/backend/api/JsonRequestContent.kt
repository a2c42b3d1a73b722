/*
 * Holds one JSON request. header keeps the raw values, base64Headers carries the values as they
 * are sent, and content is the JSON's UTF-8 bytes.
 */
package app.sdk.analytics.core.backend.api

import android.util.Base64
import com.devtodev.analytics.internal.network.IRequestContent

/**
 * A JSON body with its headers; the identifier values go out base64-encoded, as X-Id-Encoding says.
 */
class JsonRequestContent(val json: String, headers: Map<String, String>) : IRequestContent {
    override val header: Map<String, String> = headers
    /**
     * Every value except X-Id-Encoding's becomes UTF-8 base64 without line breaks; for example,
     * "ab" becomes "YWI=".
     */
    override val base64Headers: Map<String, String> = headers.mapValues { (k, v) ->
        if (k == "X-Id-Encoding") v else Base64.encodeToString(v.toByteArray(Charsets.UTF_8), Base64.NO_WRAP)
    }
    override val content: ByteArray = json.toByteArray(Charsets.UTF_8)
    /**
     * Empty only when the JSON text has no characters; "{}" counts as content.
     */
    override fun isEmpty(): Boolean = json.isEmpty()
}
