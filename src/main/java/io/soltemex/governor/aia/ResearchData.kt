package io.soltemex.governor.aia

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * ResearchData — AIA 데이터 수집 결과의 구조화 컨테이너.
 */
@Serializable
data class ResearchData(
    /** 사용자 원본 요청 */
    val intent: String,

    /** 수집된 소스 블록들 */
    val sources: List<SourceBlock> = emptyList(),

    /** 사용된 수집 채널 */
    val channelsUsed: Set<String> = emptySet(),

    /** 충분성 점수 */
    val sufficiencyScore: Int = 0,

    /** 보충 수집 라운드 횟수 */
    val supplementRounds: Int = 0,

    /** 이미지 자산 목록 */
    val imageAssets: List<ImageAsset> = emptyList()
) {
    /**
     * 채널별로 그룹핑된 텍스트 반환.
     */
    fun toPromptText(maxChars: Int = 40000): String {
        val grouped = sources.groupBy { it.channel }
        val sb = StringBuilder()

        for ((channel, blocks) in grouped) {
            sb.appendLine("\n## Source: $channel")
            for (block in blocks) {
                if (block.source.isNotBlank()) {
                    sb.append("[${block.source}] ")
                }
                // Each block gets an equal share of maxChars across all sources, not per channel:
                // 40000 with 4 sources allows 10000 chars per block.
                sb.appendLine(block.content.take(maxChars / sources.size.coerceAtLeast(1)))
                sb.appendLine()
            }
        }

        // Headers, tags and blank lines are not counted in the per-block share, so the result is
        // cut hard to maxChars, possibly mid-block.
        return sb.toString().let {
            if (it.length > maxChars) it.take(maxChars) else it
        }
    }

    /**
     * 특정 채널의 소스만 필터링.
     */
    fun byChannel(channel: ContextSource): List<SourceBlock> =
        sources.filter { it.channel == channel.name }

    /**
     * 특정 신뢰도 이상의 소스만 필터링.
     */
    fun byConfidence(minConfidence: Priority): List<SourceBlock> {
        val threshold = minConfidence.ordinal
        return sources.filter { block ->
            try {
                // Keeps blocks whose level is declared no later than minConfidence in Priority; a
                // confidence string that is not a Priority name makes valueOf throw, so that block
                // is dropped.
                Priority.valueOf(block.confidence).ordinal <= threshold
            } catch (_: Exception) { false }
        }
    }

    /**
     * 전체 텍스트 길이 (소스 블록 합산).
     */
    fun totalContentLength(): Int = sources.sumOf { it.content.length }

    /**
     * JSON으로 직렬화.
     */
    fun toJson(): String = Json.encodeToString(serializer(), this)

    companion object {
        /**
         * JSON에서 역직렬화.
         */
        fun fromJson(json: String): ResearchData? {
            return try {
                // Unknown keys are skipped; malformed JSON returns null.
                Json { ignoreUnknownKeys = true }.decodeFromString(serializer(), json)
            } catch (_: Exception) { null }
        }

        /**
         * 기존 webSearch 결과에서 ResearchData로 변환.
         */
        fun fromWebSearch(intent: String, webResult: String): ResearchData {
            return ResearchData(
                intent = intent,
                sources = listOf(
                    SourceBlock(
                        channel = "WEB",
                        content = webResult,
                        confidence = "MEDIUM",
                        source = "legacy-web-search"
                    )
                ),
                channelsUsed = setOf("WEB"),
                sufficiencyScore = 50
            )
        }
    }
}
