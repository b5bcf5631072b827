package io.soltemex.governor

/**
 * RouteHint — Execute-First 모드 진입 힌트
 *
 * 힌트 종류(type)와 세부 내용(detail).
 */
data class RouteHint(
    val type: String,
    val detail: String
)
