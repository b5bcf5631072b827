package io.soltemex.governor

/**
 * Interactive HLW Input — 대기 중인 HLW 입력 요청
 */
data class PendingHlwInput(
    val workflowJson: String,           // HLW JSON (원본)
    val fieldNames: List<String>,       // 요청된 필드 이름들
    val formCardId: String,             // 폼 카드 ID
    val knowledgeContext: String? = null // 지식 컨텍스트
)
