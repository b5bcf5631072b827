/*
 * Wraps a command and its arguments as a suspend function value that ignores its CoroutineScope
 * and returns CommandResolver.resolve for them.
 */
package io.soltemex.server.routes

import io.soltemex.mcp.CommandResolver
import kotlinx.coroutines.CoroutineScope

/** 코루틴 안에서 명령과 인자를 CommandResolver로 해석한다. */
private class ResolveCommandTask(
    private val command: String,
    private val args: List<String>,
) : suspend (CoroutineScope) -> CommandResolver.Result {
    override suspend fun invoke(scope: CoroutineScope): CommandResolver.Result =
        CommandResolver.resolve(command, args)
}
