package io.soltemex.governor

/**
 * One step of a decomposed input: the step's intent string, its classified
 * TaskType (or null), the resolved domain and whether it depends on the pool.
 */
data class MacroStep(
    val intent: String,
    val taskType: TaskType?,
    val domain: String? = null,
    val dependsOnPool: Boolean = false
)
