/*
 * Carries a code that code can check, next to the readable message. The companion holds the three
 * code strings that callers can compare against.
 */
package io.soltemex.mcp

class OAuthException(
    val code: String,
    message: String
) : Exception(message) {
    companion object {
        const val needsPreregisteredClient = "NEEDS_PREREGISTERED_CLIENT"
        const val registrationFailed = "REGISTRATION_FAILED"
        const val redirectRejected = "REDIRECT_REJECTED"
    }
}
