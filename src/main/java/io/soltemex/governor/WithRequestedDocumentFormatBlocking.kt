/*
 * Blocks the calling thread with runBlocking until the suspending withRequestedDocumentFormat
 * returns the Mail for this session.
 */
package io.soltemex.governor

import kotlinx.coroutines.runBlocking

private fun ConversationalGovernor.withRequestedDocumentFormatBlocking(
    mail: ConversationalGovernor.AgentAction.Mail,
    session: ConversationSession,
): ConversationalGovernor.AgentAction.Mail = runBlocking {
    withRequestedDocumentFormat(mail, session)
}
