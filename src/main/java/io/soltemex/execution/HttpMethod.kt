/*
 * Lists five HTTP request methods as a fixed set of constants.
 */
package io.soltemex.execution

/**
 * HTTP 메서드
 */
enum class HttpMethod {
    GET,
    POST,
    PUT,
    DELETE,
    PATCH
}
