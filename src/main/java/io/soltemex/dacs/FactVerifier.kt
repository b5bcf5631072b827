package io.soltemex.dacs

/**
 * Fact verification engine — checks if extracted claims are supported by evidence.
 *
 * Takes [VerifiableClaim] + evidence text → [FactVerdict].
 * The verdict indicates whether the claim is TRUE, FALSE, or UNCERTAIN
 * based on the available evidence.
 */
interface FactVerifier {

    /**
     * Verify a single claim against evidence.
     *
     * @param claim the claim to verify
     * @param sourcesText concatenated text of all evidence sources
     * @param context optional context for the verification
     * @return verdict for the claim
     */
    suspend fun verify(
        claim: VerifiableClaim,
        sourcesText: String,
        context: String? = null
    ): FactVerdict?
}
