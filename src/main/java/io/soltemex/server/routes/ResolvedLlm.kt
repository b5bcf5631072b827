/*
 * Pairs an LlmProvider with the model name to use with it.
 */
package io.soltemex.server.routes

import io.soltemex.execution.impl.LlmProvider

internal data class ResolvedLlm(val provider: LlmProvider, val model: String)
