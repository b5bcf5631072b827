/*
 * Maps the registry's loaded plug-in actions to model tool definitions and parses those tool names
 * back. Every action gets an object schema whose properties are all strings. splitToolName is the
 * shared parser, used here and by the MCP adapter with its own prefix.
 */
package io.soltemex.governor.tools

import io.soltemex.execution.impl.ToolDefinition
import io.soltemex.plugin.PluginRegistry
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/**
 * PluginToolAdapter — the loaded plug-ins' actions as model tools.
 *
 * Each action becomes the tool `plugin_<pluginId>__<action>`, its parameters string properties
 * (the required ones marked required); [parseToolName] turns such a name back into the plug-in and
 * action [SoltemexToolExecutor] runs.
 */
object PluginToolAdapter {

    const val PREFIX = "plugin_"
    private const val SEPARATOR = "__"

    /**
     * For example, plug-in files and action read give plugin_files__read, which parseToolName
     * splits back into (files, read).
     */
    fun toolName(pluginId: String, action: String): String = "$PREFIX$pluginId$SEPARATOR$action"

    /** (pluginId, action) of a plug-in tool name, or null when [toolName] is none. */
    fun parseToolName(toolName: String): Pair<String, String>? = splitToolName(toolName, PREFIX)

    /** The two parts of a `<prefix><first>__<second>` tool name, or null when [toolName] has not that form. */
    internal fun splitToolName(toolName: String, prefix: String): Pair<String, String>? {
        if (!toolName.startsWith(prefix)) return null
        val rest = toolName.removePrefix(prefix)
        val cut = rest.indexOf(SEPARATOR)
        // A missing separator (cut -1), an empty first part (cut 0) or an empty second part gives
        // null, e.g. plugin___x and plugin_a__. The first __ is the cut, so plugin_a__b__c gives
        // (a, b__c).
        if (cut <= 0 || cut + SEPARATOR.length >= rest.length) return null
        return rest.substring(0, cut) to rest.substring(cut + SEPARATOR.length)
    }

    fun toolDefinitions(registry: PluginRegistry): List<ToolDefinition> =
        registry.all().flatMap { loaded ->
            loaded.actions.map { action ->
                ToolDefinition(
                    name = toolName(loaded.plugin.pluginId, action.name),
                    description = "${loaded.plugin.displayName}: ${action.description}",
                    inputSchema = buildJsonObject {
                        put("type", JsonPrimitive("object"))
                        // Required parameters come first, then optional ones; a name that appears
                        // in both lists is added once.
                        putJsonObject("properties") {
                            (action.requiredParams + action.optionalParams).distinct().forEach { p ->
                                putJsonObject(p) { put("type", JsonPrimitive("string")) }
                            }
                        }
                        // The required array is left out when the action has no required
                        // parameters.
                        if (action.requiredParams.isNotEmpty()) {
                            putJsonArray("required") { action.requiredParams.forEach { add(JsonPrimitive(it)) } }
                        }
                    }
                )
            }
        }
}
