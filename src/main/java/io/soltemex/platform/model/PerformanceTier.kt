/*
 * Tiers pair a display label with an optional warning; RECOMMENDED and UNKNOWN carry none.
 */
package io.soltemex.platform.model

enum class PerformanceTier(val label: String, val warning: String?) {
    RECOMMENDED("Recommended", null),
    HIGH_PERF("High Performance", "비용이 더 높고 토큰이 빠르게 소진될 수 있습니다"),
    PREMIUM("Premium", "비용이 크게 높습니다. 예산을 확인하세요"),
    BUDGET("Budget", "성능이 낮아 일부 기능이 제대로 동작하지 않을 수 있습니다"),
    UNKNOWN("Unknown", null);
}
