/*
 * Extends UrlBuilder with calls that change the URL before it is built.
 */
package network.request

interface MutableUrlBuilder : UrlBuilder {
	fun appendPathSegment(segment: String)
	fun setQueryParam(key: String, value: String)
}
