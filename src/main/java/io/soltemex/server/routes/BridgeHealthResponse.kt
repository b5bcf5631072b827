package io.soltemex.server.routes

import kotlinx.serialization.Serializable

/**
 * soltemex-compute 브릿지 상태 응답.
 */
@Serializable
data class BridgeHealthResponse(
  val registered: Boolean,
  val active: Boolean,
  val lastSeen: Long = 0,
  val url: String? = null
)
