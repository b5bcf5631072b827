/*
 * Builds a session-scoped action that encodes draftSpec with the session codec and stores it under
 * sessionId.
 */
package io.soltemex.governor

import io.soltemex.governor.aia.AiaDocumentEditor
import io.soltemex.platform.store.SessionRepository

internal fun persistAiaRecord(repository: SessionRepository): ConversationSession2.() -> Unit = {
        try {
            val jsonStr = AiaDocumentEditor.sessionCodec.encode(draftSpec)
            repository.setSessionAiaState(sessionId, jsonStr)
        } catch (e: Exception) {
            println("[AIA-PERSIST] Failed: ${e.message}")
        }
    }
