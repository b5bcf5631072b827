package io.soltemex.governor

import io.soltemex.mcp.McpCatalog

/**
 * Renders qualifiedName followed by the record.name in parentheses, e.g. "name (detail)".
 */
private val formatConnection: McpCatalog.Entry.() -> String = { "${qualifiedName} (${record.name})" }
