/*
 * Holds one plug-in step and its execution context; runStep runs the step on the given plug-in's
 * executor and returns that executor's result.
 */
package io.soltemex.governor.tools

import io.soltemex.execution.ExecutionContext
import io.soltemex.execution.ExecutionResult
import io.soltemex.execution.ExecutionStep
import io.soltemex.plugin.LoadedPlugin

/** Runs one plug-in step on the plug-in's own executor. */
class PluginStepRunner(
    private val plugin: LoadedPlugin,
    private val step: ExecutionStep.PluginStep,
    private val context: ExecutionContext,
) {
    suspend fun runStep(): ExecutionResult = plugin.executor.execute(step, context)
}
