package io.soltemex.governor

// ═══════════════════════════════════════════════════════════════════════════
// ExecutionTrace — 세션의 실행 이력
//
// 최대 maxEntries개까지 보관하며, 초과 시 가장 오래된 엔트리부터 제거된다.
// ═══════════════════════════════════════════════════════════════════════════

class ExecutionTrace(
    val sessionId: String,
    val intent: String? = null,
    val domain: String? = null,
    private val maxEntries: Int = 50
) {
    /**
     * Kept oldest first; record appends at the end and evicts from the front.
     */
    private val entries = mutableListOf<ExecutionTraceEntry>()

    fun record(entry: ExecutionTraceEntry) {
        // 용량 초과 시 가장 오래된 엔트리 제거
        if (entries.size >= maxEntries) {
            // maxEntries must be at least 1; at zero the list is empty here and removeAt(0)
            // throws.
            entries.removeAt(0)
        }
        entries.add(entry)
    }

    /**
     * Returns a copy, so later records do not change it.
     */
    fun toList(): List<ExecutionTraceEntry> = entries.toList()

    /**
     * 성공한 엔트리만 추출.
     */
    fun successfulEntries(): List<ExecutionTraceEntry> = entries.filter { it.success }

    fun isEmpty(): Boolean = entries.isEmpty()
    fun size(): Int = entries.size
    fun last(): ExecutionTraceEntry? = entries.lastOrNull()
    fun clear() { entries.clear() }

    /**
     * 다음 기록에 사용할 인덱스.
     * 현재 엔트리 수 = 다음 인덱스.
     */
    fun nextIndex(): Int = entries.size
}
