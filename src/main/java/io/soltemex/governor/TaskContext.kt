/*
 * Holds a task's turn history and string-keyed artifacts and facts, all emptied together by
 * clear().
 */
package io.soltemex.governor

/**
 * Task 컨텍스트
 */
data class TaskContext(
    val executionHistory: MutableList<TurnExecution> = mutableListOf(),
    val artifacts: MutableMap<String, String> = mutableMapOf(),
    val facts: MutableMap<String, String> = mutableMapOf()
) {
    /**
     * Empties the collections in place, so any holder of these same collections sees them emptied
     * too.
     */
    fun clear() {
        executionHistory.clear()
        artifacts.clear()
        facts.clear()
    }
}
