/*
 * A serializable payload carrying a killed count and a withChildren flag.
 */
package io.soltemex.server.routes

import kotlinx.serialization.Serializable

@Serializable
data class ProcessKilled(
    val killed: Long,
    val withChildren: Boolean
)
