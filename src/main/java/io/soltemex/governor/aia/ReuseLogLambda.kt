/*
 * Records a "reuse" event for an image bank candidate, tagged with one list entry and a hash of
 * the text.
 */
package io.soltemex.governor.aia

import kotlinx.coroutines.CoroutineScope

/**
 * Records a "reuse" event for an image bank candidate.
 */
internal class ReuseLogLambda(
    private val candidate: ImageBankClient.Candidate,
    private val list: List<String>,
    private val index: Int,
    private val text: String
) {
    suspend fun runReuseLog(scope: CoroutineScope) {
        // `index` must be in range for `list`. For example, "abc" hashes to 96354, which is sent
        // as "17862".
        ImageBankClient.recordEvent("reuse", candidate.code, list[index], null, Integer.toHexString(text.hashCode()))
    }
}
