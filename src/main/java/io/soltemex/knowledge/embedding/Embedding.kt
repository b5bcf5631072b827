package io.soltemex.knowledge.embedding

import kotlinx.serialization.Serializable

/**
 * 임베딩 1건: 벡터와 그 원문
 */
@Serializable
data class Embedding(
    val id: String,
    val vector: FloatArray,
    val content: String? = null,
    val metadata: Map<String, String> = emptyMap()
) {
    override fun equals(other: Any?): Boolean =
        other is Embedding && id == other.id && vector.contentEquals(other.vector) &&
            content == other.content && metadata == other.metadata

    override fun hashCode(): Int =
        ((id.hashCode() * 31 + vector.contentHashCode()) * 31 + (content?.hashCode() ?: 0)) * 31 + metadata.hashCode()
}

/**
 * 임베딩 호출의 토큰 사용량
 */
@Serializable
data class TokenUsage(
    val promptTokens: Int = 0,
    val totalTokens: Int = 0
)

/** 임베딩 실패 */
open class EmbeddingException(message: String) : RuntimeException(message)

/** 임베딩 API 요청 실패 (HTTP 오류, 잘못된 응답) */
class EmbeddingRequestException(message: String) : EmbeddingException(message)

/** Gemini 임베딩 API 실패 */
class GeminiEmbeddingException(message: String) : EmbeddingException(message)
