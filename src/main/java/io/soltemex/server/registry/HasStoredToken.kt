/*
 * Reports whether a token is stored; false when no OAuth manager exists.
 */
package io.soltemex.server.registry

private data object HasStoredToken : (String, Long) -> Boolean {
    override fun invoke(serverId: String, userId: Long): Boolean =
        ServiceRegistry.oauthManager()?.hasStoredToken(serverId, userId) ?: false
}
