/*
 * Runs one PluginStep through the loaded plugin's executor, using the context given at
 * construction, and returns its ExecutionResult unchanged.
 */
package io.soltemex.server.routes

import io.soltemex.execution.ExecutionContext
import io.soltemex.execution.ExecutionResult
import io.soltemex.execution.ExecutionStep
import io.soltemex.plugin.LoadedPlugin
import kotlinx.coroutines.CoroutineScope

/**
 * 플러그인 결과 실행기
 *
 * 로드된 플러그인의 Executor로 PluginStep을 실행하고 그 결과를 반환한다.
 */
internal class PluginResultExecutor(
    private val plugin: LoadedPlugin,
    private val step: ExecutionStep.PluginStep,
    private val context: ExecutionContext
) {
    /**
     * This is a member extension, so a caller needs both this instance and a CoroutineScope in
     * scope as receivers.
     */
    suspend fun CoroutineScope.executePlugin(): ExecutionResult {
        return plugin.executor.execute(step, context)
    }
}
