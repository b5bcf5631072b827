/*
 * Hands the auth credentials consult to the governor, keyed by the session's first message time.
 */
package io.soltemex.governor

internal suspend fun fetchAuthAsync(
    governor: ConversationalGovernor,
    session: ChatSession,
): String = governor.consultKnowledgeForAuthCredentials(session.firstMessageAt)
