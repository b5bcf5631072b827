/*
 * A plug-in reports these values in SoltemexPlugin.kinds. INLET is the kind that pairs with
 * createInletListener.
 */
package io.soltemex.plugin

/**
 * What a plug-in offers the host: a connector to an outside service, an inbound channel (inlet),
 * a tool, or document generation. A plug-in may declare several kinds.
 */
enum class PluginKind {
    CONNECTOR,
    INLET,
    TOOL,
    DOCUMENT
}
