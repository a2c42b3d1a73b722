/*
 * Joins host, path and query pairs into a string, then parses it via URI into a URL.
 */
package network.request

import java.net.MalformedURLException
import java.net.URI
import java.net.URISyntaxException
import java.net.URL

class HostUrlBuilder(var host: String) : MutableUrlBuilder {
	var path = ""
	var queryParams: MutableMap<String, String> = mutableMapOf()

	@Throws(MalformedURLException::class, URISyntaxException::class)
	override fun buildUrl(): URL {
		val url = buildString {
			append(host)
			append(path)
			if (queryParams.isNotEmpty()) {
				append("?")
			}
			// Marks that a pair is written, so & falls only between pairs: {q=1, n=2} gives
			// ?q=1&n=2.
			var needSign = false
			for (key in queryParams.keys) {
				// Keys without a value are left out of the query
				val value = queryParams[key] ?: continue
				if (needSign) {
					append("&")
				}
				append(key)
				append("=")
				append(value)
				needSign = true
			}
		}
		return URI(url).toURL()
	}

	override fun setQueryParam(key: String, value: String) {
		queryParams[key] = value
	}

	override fun appendPathSegment(segment: String) {
		this.host = "$host/$segment"
	}
}
