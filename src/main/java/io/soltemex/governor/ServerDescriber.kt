/*
 * Describes an MCP catalog entry as its record name plus tool count.
 */
package io.soltemex.governor

import io.soltemex.mcp.McpCatalog

private fun McpCatalog.Entry.describeServer(): String =
        "${this.record.name} (${this.tools.size} tools)"
