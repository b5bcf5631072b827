package io.soltemex.execution.impl

/**
 * The models of one session by tier: the primary (governor) model and the micro model used for
 * small side calls, with the providers that serve them.
 */
data class ModelTiers(
    val primary: String,
    val micro: String,
    val primaryProvider: LlmProvider? = null,
    val microProvider: LlmProvider? = null
)
