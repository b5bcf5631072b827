package io.soltemex.governor.tools

import io.soltemex.execution.ExecutionContext
import io.soltemex.execution.ExecutionResult
import io.soltemex.execution.ExecutionStep
import io.soltemex.plugin.LoadedPlugin
import kotlinx.coroutines.CoroutineScope

/**
 * 플러그인의 Executor로 단일 step 실행.
 */
private suspend fun CoroutineScope.runStep(
    plugin: LoadedPlugin,
    step: ExecutionStep.PluginStep,
    context: ExecutionContext,
): ExecutionResult = plugin.executor.execute(step, context)
