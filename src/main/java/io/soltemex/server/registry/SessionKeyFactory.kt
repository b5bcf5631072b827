package io.soltemex.server.registry

import io.soltemex.mcp.McpServerRecord2
import io.soltemex.mcp.OAuthManager

/**
 * Builds a session-key supplier for OAuth-backed records when an executing
 * user is known; returns null otherwise.
 */
internal class SessionKeyFactory(private val oauth: OAuthManager) : (McpServerRecord2, Long?) -> (suspend () -> String)? {
    /**
     * Only OAUTH records with a known user get a supplier; any other authType or a null user
     * yields null.
     */
    override fun invoke(record: McpServerRecord2, executingUserId: Long?): (suspend () -> String)? =
        if (record.authType == "OAUTH" && executingUserId != null)
            /**
             * The session key is fetched each time the supplier runs, not when the factory is
             * called.
             */
            suspend { io.soltemex.server.mcp.fetchSessionKey(oauth, record, executingUserId) }
        else null
}
