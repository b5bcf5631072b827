package io.soltemex.dacs

// ========================================================================
// DACS Decider Interface
// ========================================================================

/**
 * Interface for DACS verification.
 */
interface DacsDecider {
    /**
     * Every implementation shown copies request.requestId into its result.
     */
    suspend fun decide(request: DACSRequest): DACSResult
}
