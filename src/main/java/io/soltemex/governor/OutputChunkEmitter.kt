package io.soltemex.governor

/**
 * Class form of emitStdoutCallback: formats each chunk, always tagged "stdout".
 */
private class OutputChunkEmitter(
    private val callback: (String, String) -> Unit,
    private val governor: ConversationalGovernor
) : ((String) -> Unit) {
    override operator fun invoke(chunk: String) {
        callback(governor.formatOutputChunk(chunk), "stdout")
    }
}
