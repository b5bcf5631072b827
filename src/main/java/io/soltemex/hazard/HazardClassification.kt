package io.soltemex.hazard

// ─── Classification Result ─────────────────────────────────────────

data class HazardClassification(
    val level: HazardLevel,
    val guard: String,
    val reason: String,
    val preflightQuery: String? = null
)
