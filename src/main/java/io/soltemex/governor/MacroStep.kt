package io.soltemex.governor

/**
 * 매크로 단계
 *
 * @param intent        설명 텍스트
 * @param taskType      작업 유형 (null 가능)
 * @param domain        도메인 (선택)
 * @param dependsOnPool 풀에 의존 여부 (선택)
 */
data class MacroStep(
    val intent: String,
    val taskType: TaskType?,
    val domain: String? = null,
    val dependsOnPool: Boolean = false
)
