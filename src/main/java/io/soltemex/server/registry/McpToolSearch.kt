package io.soltemex.server.registry

/**
 * MCP catalog tool search. Returns the top-5 matches for the query's
 * whitespace-separated keywords. Empty list if no CatalogStore is wired.
 */
internal object McpToolSearch : (String) -> List<io.soltemex.mcp.McpCatalogEntry2> {
    override fun invoke(query: String): List<io.soltemex.mcp.McpCatalogEntry2> = searchTools(query)
    fun searchTools(query: String): List<io.soltemex.mcp.McpCatalogEntry2> {
        val store = ServiceRegistry.catalogStore ?: return emptyList()
        val normalized = query.lowercase()
        // Lowercases, splits on whitespace runs and drops blanks; each keyword forms its own
        // group, e.g. " Web  Search" gives [[web],[search]].
        val tokens = normalized.split(Regex("\\s+")).filter { it.isNotBlank() }.map { listOf(it) }
        // A null search result counts as no matches.
        return store.search(tokens, null, false, limit = 5, offset = 0)?.entries ?: emptyList()
    }
}
