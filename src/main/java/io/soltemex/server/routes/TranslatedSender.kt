/*
 * Updates the session stream's prompt with the governor's translation of each streamed text.
 */
package io.soltemex.server.routes

import io.soltemex.governor.ConversationalGovernor
import io.soltemex.server.session.SessionEventStream

internal class TranslatedSender(
    private val sessionStream: SessionEventStream,
    private val governor: ConversationalGovernor
) : (String) -> Unit {
    override fun invoke(text: String) {
        val translated = if (text == "\u0000RESET") text else governor.translate(text)
        sessionStream.updatePrompt(translated)
    }
}
