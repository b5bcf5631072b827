/*
 * Function object that delegates runner creation for an LLM provider to ServiceRegistry, possibly
 * returning null.
 */
package io.soltemex.server.registry

import io.soltemex.execution.impl.LlmProvider
import io.soltemex.hlw.runner.HlwRunner2

private data object CreateRunner : (LlmProvider) -> HlwRunner2? {
    override fun invoke(provider: LlmProvider): HlwRunner2? =
        ServiceRegistry.createRunner(provider)
}
