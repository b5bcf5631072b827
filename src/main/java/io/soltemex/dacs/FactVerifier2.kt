package io.soltemex.dacs

/**
 * Verifies a claim against the original text.
 */
interface FactVerifier2 {
    /**
     * sourceHint defaults to null. Overrides inherit this default and cannot redeclare it.
     */
    suspend fun verify(claim: VerifiableClaim, originalText: String, sourceHint: String? = null): FactVerdict
}
