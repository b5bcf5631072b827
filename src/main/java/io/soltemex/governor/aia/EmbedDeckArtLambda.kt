package io.soltemex.governor.aia

import kotlinx.coroutines.CoroutineScope

// Records a "reuse" event for every chosen card, tagged with phase, level and run id.
private class EmbedDeckArtLambda(private val pairs: List<Pair<Candidate, ByteArray>>, private val phase: String, private val runId: String) {
    suspend fun CoroutineScope.invokeSuspendOn() {
        // One event per pair, in list order; the mask bytes are ignored here.
        pairs.forEach { (cand, _) -> ImageBankClient.instance.recordEvent("reuse", cand.code, phase = phase, tier = cand.level, runId = runId) }
    }
}
