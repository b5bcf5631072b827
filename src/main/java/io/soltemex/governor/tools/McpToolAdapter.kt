/*
 * Turns the enabled MCP servers' catalog entries into model tool definitions, and turns those
 * names back. entries drops disabled servers before the catalog is built, then removes each tool
 * whose record policy is block. toolName and toolDefinitions name every remaining tool by prefix,
 * alias and separator, and parseToolName splits such a name with the plug-in adapter's splitter.
 */
package io.soltemex.governor.tools

import io.soltemex.execution.impl.ToolDefinition
import io.soltemex.mcp.McpCatalog
import io.soltemex.mcp.ServerRecord

/**
 * McpToolAdapter — the tools of the user's MCP servers as model tools.
 *
 * Each tool of an enabled server becomes the tool `mcp_<alias>__<tool>` ([McpCatalog] gives the
 * alias), with the tool's own input schema; tools whose policy is "block" are left out.
 * [parseToolName] turns such a name back into the alias and tool [SoltemexToolExecutor] calls.
 */
object McpToolAdapter {

    const val PREFIX = "mcp_"
    private const val SEPARATOR = "__"

    /** The catalog of the enabled servers among [records], each with its allowed tools. */
    fun entries(records: List<ServerRecord>): List<McpCatalog.Entry> =
        McpCatalog.buildEntries(records.filter { it.enabled }).map { e ->
            e.copy(tools = e.tools.filter { e.record.policyOf(it.name) != "block" })
        }

    /**
     * For example, alias docs and tool search give mcp_docs__search.
     */
    fun toolName(entry: McpCatalog.Entry, tool: String): String = "$PREFIX${entry.alias}$SEPARATOR$tool"

    /** (alias, tool) of an MCP tool name, or null when [toolName] is none. */
    fun parseToolName(toolName: String): Pair<String, String>? = PluginToolAdapter.splitToolName(toolName, PREFIX)

    /**
     * Each description joins the server's name, its qualified name and the tool's description; the
     * input schema passes through unchanged.
     */
    fun toolDefinitions(entries: List<McpCatalog.Entry>): List<ToolDefinition> =
        entries.flatMap { entry ->
            entry.tools.map { tool ->
                ToolDefinition(
                    name = toolName(entry, tool.name),
                    description = "${entry.record.name} (${entry.qualifiedName}) ${McpCatalog.describeTool(tool)}",
                    inputSchema = tool.inputSchema,
                )
            }
        }
}
