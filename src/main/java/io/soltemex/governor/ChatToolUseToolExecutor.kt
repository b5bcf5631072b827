/*
 * Returns a callback that fills the session store's serviceProfiles from knowledge_read content,
 * only while that map is still empty.
 */
package io.soltemex.governor

fun chatToolUseToolExecutor(session: ChatSession, governor: ConversationalGovernor): (String) -> Unit = { content ->
    // Lazily build ServiceProfiles from knowledge_read content when none exist yet
    if (session.store.serviceProfiles.isEmpty()) {
        val profiles = governor.buildServiceProfiles(session, content)
        // An empty result leaves the store empty, so the next call tries again.
        if (profiles.isNotEmpty()) {
            println("[V3-SP-LAZY] Built ${profiles.size} ServiceProfiles from knowledge_read: ${profiles.map { "${it.key}=${it.value.baseUrl}" }}")
            session.store.serviceProfiles.putAll(profiles)
        }
    }
}
