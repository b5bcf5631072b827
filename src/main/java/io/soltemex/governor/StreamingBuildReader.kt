/*
 * Reads a build process's stdout as UTF-8, line by line. Every line goes into builder, and only
 * lines that pass governor.isBuildOutputLine become BUILD_OUTPUT events for session.
 */
package io.soltemex.governor

import kotlinx.coroutines.CoroutineScope

internal class StreamingBuildReader(
    private val process: Process,
    private val builder: StringBuilder,
    private val governor: ConversationalGovernor,
    private val session: ChatSession,
    private val startedAt: Long,
    private val timeoutMs: Long
) {
    suspend fun runOn(scope: CoroutineScope) {
        process.inputStream.bufferedReader(Charsets.UTF_8).use { reader ->
            var line: String?
            while (reader.readLine().also { line = it } != null) {
                val l = line ?: break
                builder.appendLine(l)
                if (governor.isBuildOutputLine(l)) {
                    // 필터를 통과한 줄만 BUILD_OUTPUT 이벤트로 전달.
                    governor.emitEvent(session, BuildEventType.BUILD_OUTPUT, l)
                }
                // The time limit is checked once per line read. When startedAt plus timeoutMs has
                // passed, the process is killed forcibly and reading stops.
                if (System.currentTimeMillis() - startedAt > timeoutMs) {
                    process.destroyForcibly()
                    break
                }
            }
        }
    }
}
