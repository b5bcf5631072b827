package io.soltemex.governor

/**
 * Each chunk passes through formatOutputChunk and is always tagged "stdout".
 */
private fun emitStdoutCallback(
    callback: (String, String) -> Unit,
    governor: ConversationalGovernor
): (String) -> Unit = { chunk -> callback(governor.formatOutputChunk(chunk), "stdout") }
