/*
 * Sends one HTTP request over HttpURLConnection and turns every outcome into a Response. send
 * builds the URL, writes the body for POST, sorts the result by status code and reads the body on
 * success. describeRequest formats the method, URL, headers and content for the log. lastUrl links
 * the two: it is set before the connection opens, so a failure log can still show the URL. The
 * finally block closes the stream that matches the status and disconnects.
 */
package network.request

import com.devtodev.analytics.internal.logger.Logger
import com.devtodev.analytics.internal.network.IRequest
import com.devtodev.analytics.internal.network.IRequestContent
import com.devtodev.analytics.internal.network.Response
import com.devtodev.analytics.internal.utils.JsonPretty
import network.HttpMethod
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL

/**
 * Sends one request and maps every outcome, including exceptions, to a Response rather than
 * throwing.
 */
class HttpRequest(
    val urlBuilder: UrlBuilder,
    val type: HttpMethod,
    val requestContent: IRequestContent,
    val requestIdentifier: String
) : IRequest {

    /**
     * Read by describeRequest for logging; stays null until a URL has been built.
     */
    var lastUrl: URL? = null

    override fun send(): Response {
        var conn: HttpURLConnection? = null
        try {
            val url = urlBuilder.buildUrl()
            lastUrl = url
            // A non-HTTP URL, such as a file URL, opens another URLConnection type, so the safe
            // cast gives null.
            conn = url.openConnection() as? HttpURLConnection
            if (conn == null) {
                return Response.ResponseConnectionNull
            }

            // A read that waits more than 10 s, or a connect that takes more than 60 s, throws a
            // timeout that ends in the catch below as ResponseDataReadError.
            conn.readTimeout = 10 * 1000 /* milliseconds */
            conn.connectTimeout = 60 * 1000 /* milliseconds */

            if (type == HttpMethod.POST) {
                conn.requestMethod = "POST"
                // Writing the body already opens the connection, so connect() below does nothing
                // more for POST.
                writeBody(conn)
            } else {
                conn.requestMethod = "GET"
            }

            conn.connect()

            // 422 gets its own result, kept apart from the general ResponseError.
            if (conn.responseCode == 422) {
                val code = conn.responseCode
                return Response.DoNotRetryIdentification(code)
            }

            // Only 200 and 202 count as success.
            if (conn.responseCode != 200 && conn.responseCode != 202) {
                // Any other code, for example 201, 204 or 500, returns ResponseError with the
                // status message and a description of the request.
                val code = conn.responseCode
                val message = conn.responseMessage
                val reqMsg: String = describeRequest(type, requestContent)
                return Response.ResponseError(code, message, reqMsg)
            }

            // On success the whole body is read into a ResponseResult, and only this path logs the
            // request at debug level.
            val response = with(conn.inputStream) {
                if (this != null) {
                    Logger.debug(describeRequest(type, requestContent), null)
                    readResponse(this)
                } else {
                    null
                }
            }

            // The null branch above leaves response null, which maps to ResponseInputNull.
            return response ?: Response.ResponseInputNull

        } catch (e: Exception) {
            // Failures in URL building, connecting, writing or reading all end here.
            Logger.error(describeRequest(type, requestContent), null)
            conn?.disconnect()
            return Response.ResponseDataReadError(e.message)
        } finally {
            // Runs on every path; responseCode can itself throw after a failed connection, hence
            // the swallowing catch.
            if (null != conn) {
                try {
                    // The stream to close follows the status, because for codes of 400 or more
                    // HttpURLConnection's getInputStream throws and the body sits in errorStream.
                    if (conn.responseCode >= 400) {
                        conn.errorStream?.close()
                    } else {
                        conn.inputStream?.close()
                    }
                } catch (ignore: Exception) {
                }

                conn.disconnect()
            }
        }
    }

    fun describeRequest(method: HttpMethod, content: IRequestContent): String {
        // Each header becomes a tab-indented "key: value" line, and the lines are joined with a
        // comma and a newline; an empty map gives an empty string.
        val headersValue = content.header.map { "\t\t" + it.key + ": " + it.value }.joinToString(",\n")
        val base64HeadersValue = content.base64Headers.map { "\t\t" + it.key + ": " + it.value }.joinToString(",\n")
        // An empty identifier drops the UUID line altogether.
        val requestIdDescription = if (requestIdentifier.isNotEmpty()) {
            " Content UUID: $requestIdentifier\n"
        } else {
            ""
        }

        return buildString {
            append("[Network Module] \n")
            append(" Method: ${method.name}\n")
            // lastUrl prints as "null" when the failure came before a URL was built.
            append(" URL: $lastUrl\n")
            append(" Headers: \n$headersValue\n")
            append(" EncodedHeaders: \n$base64HeadersValue\n")
            append(requestIdDescription)
            // The content bytes are decoded as UTF-8 and indented only if they parse as JSON.
            append(" Content: ${JsonPretty.toPrettyJson(content.content.toString(charset = Charsets.UTF_8))}\n")
        }
    }

    fun writeBody(conn: HttpURLConnection) {
        // Empty content sends neither body nor base64 headers.
        if (requestContent.isEmpty()) {
            return
        }

        // Base64 headers are set only when there is a body. They must come before outputStream
        // opens the connection, because setRequestProperty throws once it is open.
        val headers = requestContent.base64Headers
        for (key in headers.keys) {
            conn.setRequestProperty(key, headers[key])
        }

        // Must precede outputStream, which otherwise throws.
        conn.doOutput = true
        (conn.outputStream).write(requestContent.content)
        (conn.outputStream).flush()
        (conn.outputStream).close()
    }

    fun readResponse(stream: InputStream): Response {
        return try {
            // Reads 4096 bytes at a time until read returns -1; a 10000-byte body arrives as 4096
            // + 4096 + 1808.
            val responseBuffer = ByteArray(4096)
            val bos = ByteArrayOutputStream()
            var r = 0
            // also assigns r before the comparison, so the write below uses the count from the
            // same read.
            while (stream.read(responseBuffer).also { r = it } > 0) {
                bos.write(responseBuffer, 0, r)
            }
            val buffer = bos.toByteArray()
            // Decoded as UTF-8 whatever charset the response declares.
            val str = String(buffer, charset = Charsets.UTF_8)
            Response.ResponseResult(str)
        } catch (e: IOException) {
            // A read failure becomes ResponseDataReadError here instead of reaching send's catch.
            Response.ResponseDataReadError(e.message)
        }
    }
}
