package io.soltemex.mcp

/**
 * OAuth 플로우의 분기 가능한 실패. 호출자가 [code]로 실패 종류를 구분할 수 있다.
 */
class McpOAuthException(
    val code: String,
    message: String,
) : Exception(message) {
    /**
     * Plain string codes: callers compare [code] against these values, so changing one breaks
     * those matches.
     */
    companion object {
        const val NEEDS_PREREGISTERED_CLIENT = "NEEDS_PREREGISTERED_CLIENT"

        const val REDIRECT_REJECTED = "REDIRECT_REJECTED"

        const val REGISTRATION_FAILED = "REGISTRATION_FAILED"
    }
}
