/*
 * Answers each request with a stored verdict and reason that update can replace at runtime.
 */
package io.soltemex.dacs

class ConfigurableDecider(
    private var verdict: Consensus2 = Consensus2.YES,
    private var reason: String = "Configured result"
) : DacsDecider {

    /**
     * Later decide calls return the new pair.
     */
    fun update(verdict: Consensus2, reason: String) {
        this.verdict = verdict
        this.reason = reason
    }

    override suspend fun decide(request: DACSRequest): DACSResult =
        DACSResult(requestId = request.requestId, consensus = verdict, reason = reason)
}
