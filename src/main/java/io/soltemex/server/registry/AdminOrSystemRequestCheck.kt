package io.soltemex.server.registry

import io.soltemex.server.config.isDesktop

/** True on Desktop, for SYSTEM-scoped records, or for records owned by an admin user. */
internal object AdminOrSystemRequestCheck : (io.soltemex.mcp.McpServerRecord2) -> Boolean {
    override fun invoke(record: io.soltemex.mcp.McpServerRecord2): Boolean = isAdminOrSystemRequest(record)
    private fun isAdminOrSystemRequest(r: io.soltemex.mcp.McpServerRecord2): Boolean {
        if (isDesktop() || r.scope == "SYSTEM") return true
        // A record with no owner can pass only through Desktop or SYSTEM scope.
        val ownerId = r.ownerUserId ?: return false
        // A missing repository or an unknown user counts as not admin.
        return ServiceRegistry.platformRepository?.findUserById(ownerId)?.isAdmin == true
    }
}
