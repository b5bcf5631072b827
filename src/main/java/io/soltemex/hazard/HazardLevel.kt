package io.soltemex.hazard

// ─── Hazard Level ──────────────────────────────────────────────────

enum class HazardLevel(val severity: Int) {
    /** 위험 없음 (조회, 읽기 등) */
    SAFE(0),
    /** 주의 필요 (민감 정보 접근, 외부 전송 등) */
    CAUTION(1),
    /** 위험 (삭제, 변경, 실행 등) */
    HAZARDOUS(2),
    /** 치명적 (시스템 파괴, 보안 침해 등) */
    CRITICAL(3);

    /** 확인 필요 (HAZARDOUS) */
    fun requiresConfirm(): Boolean = this == HAZARDOUS

    /** abort 필요 (CRITICAL) */
    fun requiresAbort(): Boolean = this == CRITICAL
}
