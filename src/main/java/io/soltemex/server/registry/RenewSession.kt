/*
 * Revokes the server's token for a user; no-op without an OAuth manager.
 */
package io.soltemex.server.registry

private data object RenewSession : (String, Long) -> Unit {
    override fun invoke(serverId: String, userId: Long) {
        ServiceRegistry.oauthManager()?.revokeToken(serverId, userId)
    }
}
