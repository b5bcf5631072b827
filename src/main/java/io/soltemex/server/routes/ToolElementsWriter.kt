package io.soltemex.server.routes

import io.soltemex.mcp.CatalogStore
import kotlinx.serialization.json.JsonArrayBuilder

// Adds every entry of the page as a JSON element.
private fun JsonArrayBuilder.toolElements(page: CatalogStore.Page2) {
    page.entries.forEach { add(it.toJsonObject()) }
}
