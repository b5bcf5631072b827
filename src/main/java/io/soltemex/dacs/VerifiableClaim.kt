/*
 * Serializable shapes for fact checking: a claim extracted from text, and one persona's vote on a
 * claim, both kept as plain strings.
 */
package io.soltemex.dacs

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * 검증 가능한 사실 주장 1건 (주장 추출 단계의 JSON 항목: id, text, type, source_refs)
 *
 * [type]은 추출기가 준 문자열 그대로이고, [claimType]은 그것을 [ClaimType]으로 읽은 값이다.
 * 알 수 없는 유형은 가장 엄격하게 검증되는 STATISTIC으로 본다.
 */
@Serializable
data class VerifiableClaim(
    val id: String,
    val text: String,
    val type: String,
    @SerialName("source_refs")
    val sourceRefs: List<String> = emptyList()
) {
    /**
     * Computed on every read. The type string is trimmed and compared ignoring case, so "
     * statistic " also matches STATISTIC.
     */
    val claimType: ClaimType
        get() = ClaimType.entries.firstOrNull { it.name.equals(type.trim(), ignoreCase = true) } ?: ClaimType.STATISTIC
}

/**
 * 사실 검증 페르소나 1명의 의견 (vote: APPROVE, REJECT, ABSTAIN)
 */
@Serializable
data class FactOpinion(
    val persona: String,
    val vote: String,
    val summary: String,
    val concerns: List<String> = emptyList()
)
