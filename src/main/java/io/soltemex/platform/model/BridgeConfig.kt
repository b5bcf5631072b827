package io.soltemex.platform.model

import kotlinx.serialization.Serializable

/**
 * BridgeConfig — shared data model for the bridge connection.
 *
 * Defaults to inactive.
 */
@Serializable
data class BridgeConfig(
    val url: String = DEFAULT_URL,

    /**
     * Bridge protocol version.
     * - `true`  => v2 bridge
     * - `false` => legacy bridge
     */
    val useV2: Boolean = true,

    /** Whether the bridge is considered online. */
    val active: Boolean = false,

    /** Last time the bridge was seen alive (ms epoch). */
    val lastSeen: Long = 0L,

    /** Local update timestamp (ms epoch) */
    val updatedAt: Long = System.currentTimeMillis()
) {
    companion object {
        /**
         * Loopback over plain HTTP, so a config left at its defaults only reaches a bridge running
         * on the same machine.
         */
        const val DEFAULT_URL = "http://127.0.0.1:8237"
    }
}
