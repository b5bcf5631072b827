package io.soltemex.dacs

// ========================================================================
// DACS Decider Interface
// ========================================================================

/**
 * Interface for DACS verification: the B-side name of [DACS], whose evaluate is [decide].
 */
interface DacsDecider : DACS {
    /**
     * Every implementation shown copies request.requestId into its result.
     */
    suspend fun decide(request: DACSRequest): DACSResult

    override suspend fun evaluate(request: DACSRequest): DACSResult = decide(request)
}
