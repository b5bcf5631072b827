/*
 * Exception for a non-2xx Discord response, keeping its status and body.
 */
package io.soltemex.plugins.discord

class DiscordApiException(val code: Int, val responseBody: String) :
    RuntimeException("Discord API error $code: ${responseBody.take(500)}")
