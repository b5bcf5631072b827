package io.soltemex.governor

import io.soltemex.execution.ExecutionContext
import io.soltemex.execution.ExecutionResult
import io.soltemex.execution.ExecutionStep
import io.soltemex.plugin.LoadedPlugin

/**
 * Executes a PluginStep on the given plugin and returns its result.
 */
internal suspend fun executePluginStep(
    plugin: LoadedPlugin,
    step: ExecutionStep.PluginStep,
    context: ExecutionContext
): ExecutionResult = plugin.executor.execute(step, context)
