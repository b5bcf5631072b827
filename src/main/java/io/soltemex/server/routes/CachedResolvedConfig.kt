package io.soltemex.server.routes

import io.soltemex.server.service.ResolvedLlmConfig

/**
 * A resolved LLM config (possibly none) together with the time it was cached.
 */
internal data class CachedResolvedConfig(
    val config: ResolvedLlmConfig?,
    val cachedAt: Long,
)
