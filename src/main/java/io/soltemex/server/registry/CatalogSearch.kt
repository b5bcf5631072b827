package io.soltemex.server.registry

import io.soltemex.mcp.McpCatalogEntry

/**
 * Action: Search for MCP Server documentation in the catalog.
 * Each whitespace-separated word of the query becomes its own keyword group.
 */
internal val CatalogSearch: (String) -> List<McpCatalogEntry> = { name ->
    SoltemexRegistry.mcpCatalogStore?.search(
        name.lowercase().split("\\s+".toRegex()).filter { it.isNotBlank() }.map { listOf(it) },
        null, false, 5, 0
    )?.entries ?: emptyList()
}
