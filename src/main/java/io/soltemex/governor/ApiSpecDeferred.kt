/*
 * Hands the API spec consult to the governor, dating it from the session's first message.
 */
package io.soltemex.governor

internal suspend fun fetchApiSpecAsync(
    governor: ConversationalGovernor,
    spec: DraftSpec,
    query: String,
    session: ChatSession,
): String = governor.consultKnowledgeForApiSpec(spec, query, session.firstMessageAt)
