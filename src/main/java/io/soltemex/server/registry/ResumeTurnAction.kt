/*
 * Wraps resuming a chat turn as a suspend function value, passing all four arguments through
 * unchanged, including a possibly null deviceId.
 */
package io.soltemex.server.registry

/** Forwards to ChatResumeJobs.resumeTurn. */
internal class ResumeTurnAction : suspend (String, String?, String, String) -> Unit {
    override suspend fun invoke(sessionId: String, deviceId: String?, syntheticQuery: String, sessionNotice: String) {
        io.soltemex.server.routes.ChatResumeJobs.resumeTurn(sessionId, deviceId, syntheticQuery, sessionNotice)
    }
}
