package io.soltemex.gate

/**
 * Gate 검사 컨텍스트 — what a gate looks at, by key (`sandbox_root`, `target_path`, `user_id` …).
 */
data class GateContext(
    val requestId: String = "",
    val attributes: Map<String, Any?> = emptyMap()
)
