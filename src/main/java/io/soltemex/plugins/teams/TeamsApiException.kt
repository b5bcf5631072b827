/*
 * Holds a failed call's HTTP status and full body; the message shows only the first 500 body
 * characters.
 */
package io.soltemex.plugins.teams

class TeamsApiException(val code: Int, val responseBody: String) :
    RuntimeException("Teams (Graph) API error $code: ${responseBody.take(500)}")
