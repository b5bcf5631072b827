/*
 * Maps a tool definition to its name, for example for use with map.
 */
package io.soltemex.execution.impl

internal val ToolDefinitionNameMapper = { td: ToolDefinition -> td.name }
