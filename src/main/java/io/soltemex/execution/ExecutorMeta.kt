package io.soltemex.execution

/**
 * ExecutorMeta — what an executor (or plug-in) offers, as the capability listing shows it.
 */
data class ExecutorMeta(
    val type: String,
    val name: String,
    val capabilities: Set<Capability>,
    val idempotent: Boolean,
    val riskLevel: RiskLevel,
    val stepType: StepType,
    val description: String,
    /** Risk of each action where it differs from [riskLevel]. */
    val actionRiskLevels: Map<String, RiskLevel> = emptyMap()
)
