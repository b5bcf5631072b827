/*
 * Answers every request with a YES result carrying the same requestId, whatever the request
 * contains.
 */
package io.soltemex.dacs

/**
 * Auto-approves everything. For development/testing only.
 */
class ApprovingDecider : DacsDecider {
    override suspend fun decide(request: DACSRequest): DACSResult =
        DACSResult(
            requestId = request.requestId,
            consensus = Consensus2.YES,
            reason = "Auto-approved (DEV ONLY)"
        )
}
