package io.soltemex.governor

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

private suspend fun runCommandsInParallel(
    commands: List<String>,
    governor: ConversationalGovernor,
    session: ChatSession
): List<String> = coroutineScope {
    commands.mapIndexed { idx, cmd ->
        async(Dispatchers.IO) {
            // Catching here stops one failing command from cancelling the others; awaitAll keeps
            // input order, and each line carries its index.
            try {
                val result = governor.executeShellCommand(cmd, session)
                "[$idx] exit=${result.exitCode}\n${result.output}"
            } catch (e: Exception) {
                "[$idx] ERROR: ${e.message}"
            }
        }
    }.awaitAll()
}
