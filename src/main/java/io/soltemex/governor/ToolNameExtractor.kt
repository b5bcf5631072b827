/*
 * Returns a server record's name for use as the tool name.
 */
package io.soltemex.governor

import io.soltemex.mcp.McpServerRecord2

private fun McpServerRecord2.extractToolName(): String =
        this.name
