package io.soltemex.dacs

/**
 * Risk Reasoning Engine Interface
 *
 * Provides risk assessment for execution intents.
 */
interface DACS {
    /**
     * Evaluates one request and returns its risk assessment.
     */
    suspend fun evaluate(request: DACSRequest): DACSResult
}
