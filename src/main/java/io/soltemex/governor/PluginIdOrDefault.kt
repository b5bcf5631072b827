package io.soltemex.governor

import io.soltemex.plugin.LoadedPlugin

// Falls back to "?" when the plugin has no manifest or no id
private val PluginIdOrDefault: (LoadedPlugin) -> CharSequence = { it.manifest?.pluginId ?: "?" }
