package io.soltemex.server.registry

/**
 * Action: Check if an OAuth token exists for a service and user.
 * Returns true/false only - never exposes the token itself.
 */
internal val HasTokenChecker: (String, Long) -> Boolean = { sid, uid ->
    SoltemexRegistry.mcpOAuthClient?.hasToken(sid, uid) ?: false
}
