package io.soltemex.governor

/**
 * 회상한 과거 대화 턴 1개.
 *
 * - seqId 는 이 턴의 순번.
 * - score 는 순위 판정용 점수, rawSimilarity 는 원래 유사도.
 */
data class RecalledTurn(
    val seqId: Int,
    val role: MessageRole,
    val content: String,
    val score: Float,
    val rawSimilarity: Float
)
