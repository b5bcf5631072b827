/*
 * Adds one chat turn to the session vector index and logs its length and the resulting store size.
 */
package io.soltemex.governor

// =============================================================================
// Session Vector Memory — 채팅 턴을 자동 인덱싱 (fire-and-forget)
// =============================================================================
internal suspend fun indexMessageAsync(memory: SessionVectorIndex, role: MessageRole, text: String) {
    // Any Exception raised while indexing or logging is only printed and never rethrown to the
    // caller.
    try {
        memory.indexTurn(role, text)
        println("[SESSION-VECTOR] Indexed ${role.name} turn (${text.length} chars, store size=${memory.size()})")
    } catch (e: Exception) {
        println("[SESSION-VECTOR] Indexing failed: ${e.message}")
    }
}
