package network

/**
 * The HTTP methods that HttpRequest2 sends.
 */
enum class HttpMethod {
    GET,
    POST,
}
