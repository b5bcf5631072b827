package io.soltemex.governor.aia

import kotlinx.coroutines.CoroutineScope

// fetch each chosen card's mask bytes; cards without one are dropped.
private class RenderPicksLambda(private val candidates: List<Candidate>) {
    suspend fun CoroutineScope.invokeSuspendOn(): List<Pair<Candidate, ByteArray>> {
        val out = ArrayList<Pair<Candidate, ByteArray>>()
        for (c in candidates) {
            // Masks are fetched one at a time, so the output keeps candidate order.
            val bytes = ImageBankClient.instance.fetchMask(c.code)
            // A null fetch means no mask, so the card is dropped.
            if (bytes != null) {
                out.add(c to bytes)
            }
        }
        return out
    }
}
