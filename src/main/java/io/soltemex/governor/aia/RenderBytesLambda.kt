package io.soltemex.governor.aia

import kotlinx.coroutines.CoroutineScope

/**
 * Fetches the original image bytes for an image bank candidate.
 */
internal class RenderBytesLambda(private val candidate: ImageBankClient.Candidate) {
    /**
     * Bytes come from fetchOriginal, keyed by the candidate's code.
     */
    suspend fun runRender(scope: CoroutineScope): ByteArray? = ImageBankClient.fetchOriginal(candidate.code)
}
