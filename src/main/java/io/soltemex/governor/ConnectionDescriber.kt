/*
 * Formats a catalog entry as its qualified name, then its record name in parentheses.
 */
package io.soltemex.governor

import io.soltemex.mcp.McpCatalog

private val ConnectionDescriber = { e: McpCatalog.Entry ->
    "${e.qualifiedName} (${e.record.name})"
}
