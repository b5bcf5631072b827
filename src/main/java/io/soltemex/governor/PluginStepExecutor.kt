package io.soltemex.governor

import io.soltemex.execution.ExecutionContext
import io.soltemex.execution.ExecutionResult
import io.soltemex.execution.ExecutionStep
import io.soltemex.plugin.LoadedPlugin
import kotlinx.coroutines.coroutineScope

/**
 * Failures from the plugin executor reach the caller unchanged; nothing is caught here.
 */
private suspend fun executePluginStep(
    plugin: LoadedPlugin,
    step: ExecutionStep.PluginStep,
    context: ExecutionContext
): ExecutionResult = coroutineScope {
    plugin.executor.execute(step, context)
}
