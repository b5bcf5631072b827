package io.soltemex.server.registry

/**
 * Action: Delete (revoke) an OAuth token for a service and user.
 */
internal val DeleteTokenAction: (String, Long) -> Unit = { sid, uid ->
    SoltemexRegistry.mcpOAuthClient?.deleteToken(sid, uid)
}
