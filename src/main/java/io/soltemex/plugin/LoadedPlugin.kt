package io.soltemex.plugin

import io.soltemex.execution.Executor
import io.soltemex.execution.ExecutorMeta

/**
 * A plug-in the registry has loaded, with the executor it created and the actions and meta it
 * declares.
 */
data class LoadedPlugin(
    val plugin: SoltemexPlugin,
    val executor: Executor,
    val actions: List<PluginAction>,
    val meta: ExecutorMeta
) {
    /** The plug-in's own description (id, display name, version, kinds). */
    val manifest: SoltemexPlugin? get() = plugin
}
