/*
 * Declares one operation producing a URL, throwing on malformed input.
 */
package network.request

import java.net.MalformedURLException
import java.net.URISyntaxException
import java.net.URL

interface UrlBuilder {
	@Throws(MalformedURLException::class, URISyntaxException::class)
	fun buildUrl(): URL
}
