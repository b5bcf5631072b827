/*
 * Defines the contract each plug-in implements. PluginRegistry calls createExecutor, actions and
 * executorMeta once at load. createInletListener is optional and returns null unless a plug-in
 * overrides it.
 */
package io.soltemex.plugin

import io.soltemex.execution.Executor
import io.soltemex.execution.ExecutorMeta
import io.soltemex.inlet.InboundEvent
import io.soltemex.inlet.InletConfig
import io.soltemex.inlet.InletListener
import io.soltemex.inlet.InletResponseSender

/**
 * Plug-in SPI. Each plug-in names itself in
 * `META-INF/services/io.soltemex.plugin.SoltemexPlugin`; [PluginRegistry] loads them all at start.
 */
interface SoltemexPlugin {
    /**
     * This value is the registry's map key. It also forms the SOLTEMEX_PLUGIN_<ID>_ settings
     * prefix, after upper-casing.
     */
    val pluginId: String
    val displayName: String
    val version: String
    val kinds: Set<PluginKind>

    /** The executor running this plug-in's actions (`PluginStep` with this [pluginId]). */
    fun createExecutor(config: PluginConfig): Executor

    /**
     * The listener receiving this plug-in's inbound messages; only [PluginKind.INLET] plug-ins
     * have one.
     */
    fun createInletListener(
        config: InletConfig,
        onMessage: suspend (InboundEvent, InletResponseSender) -> Unit
    ): InletListener? = null

    fun executorMeta(): ExecutorMeta

    fun actions(): List<PluginAction>
}
