package io.soltemex.server.registry

/** Forwards to ChatResumeJobs.resumeTurn. */
internal class ResumeTurnAction : suspend (String, String?, String, String) -> Unit {
    override suspend fun invoke(w1: String, w2: String?, w3: String, w4: String) {
        // Arguments are passed through unchanged and in the same order.
        io.soltemex.server.routes.ChatResumeJobs.resumeTurn(w1, w2, w3, w4)
    }
}
