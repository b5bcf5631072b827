package io.soltemex.governor

import kotlin.jvm.internal.Ref

// Track whether any chunk was received (the stream callback fired)
internal fun trackedStreamChunk(
    receivedChunk: Ref.BooleanRef,
    onStreamChunk: (String) -> Unit
): (String) -> Unit = { chunk: String ->
    receivedChunk.element = true
    onStreamChunk(chunk)
}
