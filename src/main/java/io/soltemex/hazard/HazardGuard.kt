package io.soltemex.hazard

// ─── Guard Interface ───────────────────────────────────────────────

interface HazardGuard {
    /** Guard 이름 (로깅/감사용) */
    val name: String

    /**
     * 도구 호출의 위험도를 분류합니다.
     *
     * @param toolName 도구 이름 (file_write, shell_run, http_request 등)
     * @param action 도구 내 동작 (write, delete, read 등)
     * @param params 도구 파라미터
     * @return 위험도 분류 결과 (SAFE인 경우 reason은 빈 문자열)
     */
    fun classify(
        toolName: String,
        action: String,
        params: Map<String, String>
    ): HazardClassification
}
