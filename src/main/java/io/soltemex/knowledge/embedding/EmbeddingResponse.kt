package io.soltemex.knowledge.embedding

import kotlinx.serialization.Serializable

/**
 * 임베딩 응답
 */
@Serializable
data class EmbeddingResponse(
    val embeddings: List<Embedding>,
    val model: String,
    val usage: TokenUsage? = null
)
