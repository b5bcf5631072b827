/*
 * Bundles a routine's input: user message, session, recent actions, modified file paths, and an
 * optional project root.
 */
package io.soltemex.governor.routine

import io.soltemex.governor.ConversationSession

data class RoutineContext(
    val userMessage: String,
    val session: ConversationSession,
    val recentActions: List<ActionRecord> = emptyList(),
    val modifiedFiles: List<String> = emptyList(),
    val projectRoot: String? = null
)
