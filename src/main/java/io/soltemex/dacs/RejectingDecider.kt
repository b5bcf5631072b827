/*
 * Answers every request with a NO result, using the constructor's reason text.
 */
package io.soltemex.dacs

class RejectingDecider(private val reason: String = "Auto-rejected") : DacsDecider {
    override suspend fun decide(request: DACSRequest): DACSResult =
        DACSResult(requestId = request.requestId, consensus = Consensus2.NO, reason = reason)
}
