package io.soltemex.hazard

// ─── Hazard Guard Chain ────────────────────────────────────────────

object HazardGuardChain {
    /**
     * Process-wide and shared. Registration order decides which guard is reported when severities
     * tie and which CRITICAL returns first.
     */
    private val guards = mutableListOf<HazardGuard>()

    /**
     * Guard를 등록합니다.
     */
    fun register(guard: HazardGuard) {
        guards.add(guard)
    }

    /** 등록된 Guard 목록 (감사/상태 확인용) */
    fun registeredGuards(): List<HazardGuard> = guards.toList()

    /**
     * 모든 Guard를 순회하며 위험도를 분류합니다.
     *
     * fail-closed 원칙:
     * 1. CRITICAL 발견 즉시 반환 (short-circuit)
     * 2. Guard 예외 시 CRITICAL로 처리 (fail-closed)
     *
     * @return 가장 높은 위험 수준의 분류 결과 (전체 SAFE면 반환값 level=SAFE)
     */
    fun classify(
        toolName: String,
        action: String,
        params: Map<String, String>
    ): HazardClassification {
        // With no guards registered, or all SAFE, the result names guard "none".
        var worst = HazardClassification(HazardLevel.SAFE, "none", "")

        for (guard in guards) {
            // Only Exception is caught. Errors still propagate to the caller.
            val result = try {
                guard.classify(toolName, action, params)
            } catch (e: Exception) {
                // fail-closed: 예외 발생 시 CRITICAL로 처리
                HazardClassification(
                    level = HazardLevel.CRITICAL,
                    guard = guard.name,
                    reason = "Guard threw exception — fail-closed"
                )
            }

            // CRITICAL은 즉시 short-circuit
            if (result.level == HazardLevel.CRITICAL) return result

            // The strict comparison keeps the earliest guard among equal severities.
            if (result.level.severity > worst.level.severity) {
                worst = result
            }
        }

        return worst
    }

    /**
     * 모든 Guard를 해제합니다.
     */
    fun clear() {
        guards.clear()
    }
}
