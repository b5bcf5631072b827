package io.soltemex.governor

import io.soltemex.plugin.PluginAction

/**
 * Shaped as a joinToString transform: each action contributes its name.
 */
private val PluginNameSelector: (PluginAction) -> CharSequence = { it.name }
