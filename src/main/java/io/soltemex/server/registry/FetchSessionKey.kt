/*
 * Obtains an access token for the record's server and user; a null userId throws
 * NullPointerException.
 */
package io.soltemex.server.registry

import io.soltemex.mcp.OAuthManager
import io.soltemex.mcp.McpServerRecord2

private data class FetchSessionKey(val oauth: OAuthManager, val record: McpServerRecord2, val userId: Long?) {
    suspend fun fetchSessionKey(): String = oauth.ensureAccessToken(record.serverId, userId!!)
}
