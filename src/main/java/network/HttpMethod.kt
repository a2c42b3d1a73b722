/*
 * Names the two request methods; HttpRequest writes a body only for POST.
 */
package network

/**
 * The HTTP methods that HttpRequest sends.
 */
enum class HttpMethod {
    GET,
    POST,
}
