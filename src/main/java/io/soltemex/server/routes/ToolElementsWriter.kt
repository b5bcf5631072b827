/*
 * JSON array helper that serializes one catalog page's entries.
 */
package io.soltemex.server.routes

import io.soltemex.mcp.JdbcMcpCatalogStore
import kotlinx.serialization.json.JsonArrayBuilder

// Adds every entry of the page as a JSON element.
internal fun JsonArrayBuilder.writeToolElements(page: JdbcMcpCatalogStore.Page) {
    // Order follows page.entries, and an empty page adds nothing.
    page.entries.forEach { add(it.toJson()) }
}
