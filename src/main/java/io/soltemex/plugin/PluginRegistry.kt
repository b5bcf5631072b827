/*
 * Discovers plug-ins through the JDK ServiceLoader and builds a LoadedPlugin for each when the
 * registry is constructed. Building one means creating the plug-in's executor from its prefixed
 * settings and capturing its actions and meta. Lookups then read an immutable map keyed by
 * pluginId. A plug-in that throws while it is built is logged to stdout and left out, and the
 * others still load.
 */
package io.soltemex.plugin

import java.util.ServiceConfigurationError
import java.util.ServiceLoader

/**
 * The loaded plug-ins by id. Loads every [SoltemexPlugin] listed in
 * `META-INF/services/io.soltemex.plugin.SoltemexPlugin`, creates its executor with the plug-in's
 * settings ([PluginConfig.forPlugin]) and keeps its actions and meta. A plug-in that fails to load
 * is logged and left out.
 */
class PluginRegistry(plugins: List<SoltemexPlugin> = discover()) {

    /**
     * Every executor is created eagerly here, in the constructor, so each createExecutor runs
     * exactly once per registry. If two plug-ins share a pluginId, associateBy keeps the later
     * one.
     */
    private val loaded: Map<String, LoadedPlugin> = plugins.mapNotNull { plugin ->
        try {
            LoadedPlugin(
                plugin = plugin,
                executor = plugin.createExecutor(PluginConfig.forPlugin(plugin.pluginId)),
                actions = plugin.actions(),
                meta = plugin.executorMeta()
            )
        } catch (e: Exception) {
            println("[PLUGIN] ${plugin.pluginId} failed to load: ${e.message}")
            null
        }
    }.associateBy { it.plugin.pluginId }

    fun get(pluginId: String): LoadedPlugin? = loaded[pluginId]

    fun all(): List<LoadedPlugin> = loaded.values.toList()

    companion object {
        /** Every plug-in the service file names whose class is present. */
        fun discover(): List<SoltemexPlugin> {
            val found = mutableListOf<SoltemexPlugin>()
            // Uses the SPI interface's own class loader, so providers must be visible to that
            // loader.
            val it = ServiceLoader.load(SoltemexPlugin::class.java, SoltemexPlugin::class.java.classLoader).iterator()
            while (true) {
                // Both hasNext and next can throw ServiceConfigurationError for a bad entry.
                // Catching it inside the loop lets iteration move on to the remaining entries.
                try {
                    if (!it.hasNext()) break
                    found += it.next()
                } catch (e: ServiceConfigurationError) {
                    println("[PLUGIN] skipped: ${e.message}")
                }
            }
            return found
        }
    }
}
