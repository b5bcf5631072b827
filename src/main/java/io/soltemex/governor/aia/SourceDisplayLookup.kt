/*
 * Looks up a source by ID in the session's draft and returns its non-blank journal, else its title
 * cut to 60 chars, else null.
 */
package io.soltemex.governor.aia

import io.soltemex.governor.ChatSession

/**
 * Resolve display label by source ID from session.draftSpec.aiaSourceRefs.
 */
internal class SourceDisplayLookup(
    private val session: ChatSession,
) : (String) -> String? {
    override fun invoke(id: String): String? {
        val ref = (session.draftSpec.aiaSourceRefs ?: emptyList()).firstOrNull { it.id == id } ?: return null
        ref.journal?.takeIf { it.isNotBlank() }?.let { return it }
        return ref.title.take(60).takeIf { it.isNotBlank() }
    }
}
